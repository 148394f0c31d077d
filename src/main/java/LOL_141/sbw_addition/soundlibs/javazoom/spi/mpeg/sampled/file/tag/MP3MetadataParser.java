package LOL_141.sbw_addition.soundlibs.javazoom.spi.mpeg.sampled.file.tag;

/**
 * A parser for MP3 metadata (a.k.a. tags).
 */
public interface MP3MetadataParser {
	/**
	 * Adds a parse listener to notify about tags parsing events.
	 * @param tpl the listener.
	 */
    void addTagParseListener(TagParseListener tpl);
    
    /**
     * Removes a parse listener.
     * @param tpl the listener.
     */
    void removeTagParseListener(TagParseListener tpl);
    
    /**
     * Returns an array of MP3 tags from the MP3 file.
     * This method must be invoked after tags were parsed and
     * the MP3 file is at the audio data position.
     * @return an array of tags.
     */
    MP3Tag[] getTags();    
}
