package LOL_141.sbw_addition.soundlibs.javazoom.spi.mpeg.sampled.file.tag;

/**
 * An interface for tags whose value can be read as a string.
 */
public interface StringableTag {
    /**
     * Returns the field value as string.
     * @return the value as string.
     */
    String getValueAsString();
}
