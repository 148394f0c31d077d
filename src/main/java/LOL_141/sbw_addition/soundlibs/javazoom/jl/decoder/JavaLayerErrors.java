package LOL_141.sbw_addition.soundlibs.javazoom.jl.decoder;

// 组件/播放链可能抛出的错误码（规整自 JavaLayer 的错误模型）。
public interface JavaLayerErrors {
	/**
	 * Base codes sit 0x100 apart, and sub-interfaces add small offsets to them.
	 */
	int BITSTREAM_ERROR = 0x100; // 比特流错误（帧头/数据损坏等）
	int DECODER_ERROR = 0x200;   // 解码器内部错误
}
