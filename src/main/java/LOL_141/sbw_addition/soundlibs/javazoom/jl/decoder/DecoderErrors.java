package LOL_141.sbw_addition.soundlibs.javazoom.jl.decoder;

// 解码阶段的各类错误码（扩展自 JavaLayerErrors）。
public interface DecoderErrors extends JavaLayerErrors {
	/**
	 * Equals DECODER_ERROR (0x200), so the decoder codes here are 0x200–0x202.
	 */
	int UNKNOWN_ERROR = DECODER_ERROR;      // 未知错误
	int UNSUPPORTED_LAYER = UNKNOWN_ERROR + 1; // 不支持的 Layer
	int ILLEGAL_SUBBAND_ALLOCATION = UNKNOWN_ERROR + 2; // 非法的子带分配
}
