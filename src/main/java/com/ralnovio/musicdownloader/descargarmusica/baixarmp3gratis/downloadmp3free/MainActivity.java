/*
 * Opens the search screen by adding a new SearchFragment, built with two null arguments, to the
 * activity's root content area.
 */
package com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.fragments.SearchFragment;

/**
 * The launcher activity: it hosts the search screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is recreated, because the fragment manager restores the
        // earlier fragment; adding again would stack a second search screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, SearchFragment.newInstance(null, null))
                    .commit();
        }
    }
}
