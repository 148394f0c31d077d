/*
 * Exposes the bundled MPEG format conversion provider under this package, unchanged.
 */
package LOL_141.sbw_addition.client.audio.provider;

public class MpegFormatConversionProvider
        extends LOL_141.sbw_addition.soundlibs.javazoom.spi.mpeg.sampled.convert.MpegFormatConversionProvider {
}
