// Replacement for the MyID3 tag reader (not served by a registry): it hands the reading on to mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

public class MyID3 {

    /** The file's ID3 tag (version 2 before version 1), or null where it has none. */
    public MusicMetadataSet read(File file) throws IOException {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (UnsupportedTagException | InvalidDataException e) {
            throw new IOException(e);
        }
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
        if (tag == null) {
            return null;
        }
        return new MusicMetadataSet(new MusicMetadata(tag.getTitle(), tag.getArtist(), tag.getAlbum()));
    }
}
