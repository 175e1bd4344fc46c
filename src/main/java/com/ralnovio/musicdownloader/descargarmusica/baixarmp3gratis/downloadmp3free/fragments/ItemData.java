/*
 * Holds one scraped search result: its display name, size text and download URL.
 */
package com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.fragments;

public class ItemData {
    public String mSongName;
    public String mSongSize;
    public String mUrl;
}
