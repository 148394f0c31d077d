/*
 * Exposes the bundled FLAC format conversion provider under this package, unchanged.
 */
package LOL_141.sbw_addition.client.audio.provider;

public class FlacFormatConversionProvider
        extends LOL_141.sbw_addition.soundlibs.org.jflac.sound.spi.FlacFormatConversionProvider {
}
