package LOL_141.sbw_addition.soundlibs.javazoom.spi.mpeg.sampled.file.tag;

import java.util.EventListener;

/**
 * An interface that allows to receive notifications about parsed metadata (a.k.a. tags).
 */
public interface TagParseListener extends EventListener {
    /**
     * Called on listeners registered through MP3MetadataParser.addTagParseListener.
     */
    void tagParsed(TagParseEvent tpe);
}
