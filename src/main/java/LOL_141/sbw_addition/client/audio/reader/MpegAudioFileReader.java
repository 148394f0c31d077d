/*
 * Exposes the bundled MPEG audio file reader under this package, unchanged.
 */
package LOL_141.sbw_addition.client.audio.reader;

public class MpegAudioFileReader
        extends LOL_141.sbw_addition.soundlibs.javazoom.spi.mpeg.sampled.file.MpegAudioFileReader {
}
