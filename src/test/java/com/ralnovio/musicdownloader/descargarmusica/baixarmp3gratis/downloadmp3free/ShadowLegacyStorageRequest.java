/*
 * Changes how DownloadManager.Request picks a public-directory destination under Robolectric. The
 * folder type is treated as a plain subfolder of external storage, created when needed, and the
 * request's destination is set inside it.
 */
package com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * The host's side of the download folder. Robolectric applies Android 10's scoped-storage rule to
 * every app and refuses "/mYMp3Downloader" as "Not one of standard directories". On a device this
 * app (target SDK 22) has legacy storage, and the folder is made under external storage: this
 * shadow, named in robolectric.properties, does that.
 */
@Implements(DownloadManager.Request.class)
public class ShadowLegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Override
    @Implementation
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // A dirType with a leading slash, such as "/mYMp3Downloader", still lands under external
        // storage, because File(parent, child) joins the child onto the parent.
        File dir = new File(Environment.getExternalStorageDirectory(), dirType);
        dir.mkdirs();
        setDestinationFromBase(dir, subPath);
        // Returns the real request, so the caller's builder-style chain of setters keeps working.
        return request;
    }
}
