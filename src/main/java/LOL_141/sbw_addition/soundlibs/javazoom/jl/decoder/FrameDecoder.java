package LOL_141.sbw_addition.soundlibs.javazoom.jl.decoder;

/**
 * 逐帧解码接口。
 */
public interface FrameDecoder {
	/**
	 * 解码一帧。
	 *
	 * @throws DecoderException 解码/比特流错误
	 */
	void decodeFrame() throws DecoderException;
}
