/*
 * Runs the tested flow by hand and prints the results. It starts the loopback server, pins storage
 * and launches the app, then searches for the "query" system property, which is empty when unset.
 * It prints each row's title and duration, then any toast. The server is stopped in finally, so a
 * failed run frees the port for the next one.
 */
package com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.fragments;

import android.app.Activity;
import android.view.View;

import com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import soundcloud.SoundCloudServer;

/**
 * The README's start, left out of the test run: the app in its host (Robolectric) against the
 * SoundCloud replacement. It opens the launcher activity, types -Dquery into the search box,
 * presses Done and prints the rows that the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = SoundCloudServer.start(SearchFragmentTest.PORT);
        try {
            // Pinning happens inside the try, so the server is still stopped if pinning or
            // launching throws.
            SearchFragmentTest.pinExternalStorage();
            Activity activity = SearchFragmentTest.launch();
            System.out.println("Search screen open; searching for: " + System.getProperty("query", ""));
            SearchFragmentTest.search(activity, System.getProperty("query", ""));
            for (View row : SearchFragmentTest.rows(activity)) {
                System.out.println(SearchFragmentTest.text(row, R.id.songName) + "  " + SearchFragmentTest.text(row, R.id.songSize));
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            server.stop(0);
        }
    }
}
