// Replacement for MyID3's metadata set (not served by a registry): what MyID3.read found in a file.
package org.cmc.music.metadata;

public class MusicMetadataSet {
    private final MusicMetadata mSimplified;

    public MusicMetadataSet(MusicMetadata simplified) {
        mSimplified = simplified;
    }

    public MusicMetadata getSimplified() {
        return mSimplified;
    }
}
