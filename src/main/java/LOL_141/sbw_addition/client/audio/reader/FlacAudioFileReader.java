/*
 * Exposes the bundled FLAC audio file reader under this package, unchanged.
 */
package LOL_141.sbw_addition.client.audio.reader;

public class FlacAudioFileReader extends LOL_141.sbw_addition.soundlibs.org.jflac.sound.spi.FlacAudioFileReader {
}
