/*
 * Exposes the bundled AAC audio file reader under this package, unchanged.
 */
package LOL_141.sbw_addition.client.audio.reader;

public class AACAudioFileReader
        extends LOL_141.sbw_addition.soundlibs.net.sourceforge.jaad.spi.javasound.AACAudioFileReader {
}
