package LOL_141.sbw_addition.soundlibs.javazoom.jl.decoder;

/**
 * Generic error raised by JavaLayer.
 */
public class JavaLayerError extends Error
{
}
