/*
 * Holds one track from the tracks API: stream URL, title, duration as text and in seconds, and
 * artwork URL.
 */
package com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.fragments;

public class ItemDataSC {
    public String url;
    public String title;
    public String duration;
    public long durationSeconds;
    public String imageUrl;
}
