// Replacement for MyID3's metadata (not served by a registry): a tag's title, artist and album.
package org.cmc.music.metadata;

public class MusicMetadata {
    public final String title;
    public final String artist;
    public final String album;

    public MusicMetadata(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
