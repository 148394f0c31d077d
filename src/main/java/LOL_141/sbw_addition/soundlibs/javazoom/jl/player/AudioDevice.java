package LOL_141.sbw_addition.soundlibs.javazoom.jl.player;

import LOL_141.sbw_addition.soundlibs.javazoom.jl.decoder.Decoder;
import LOL_141.sbw_addition.soundlibs.javazoom.jl.decoder.JavaLayerException;

/**
 * 音频设备抽象：播放侧与各输出实现的统一接口。
 */
public interface AudioDevice {
	/**
	 * <p>按给定解码器参数打开音频设备。</p>
	 *
	 * @param decoder the decoder with the appropriate properties (rate, channels).
	 * @throws JavaLayerException 设备打开失败
	 */
	void open(Decoder decoder) throws JavaLayerException;

	// 设备是否已打开。
	boolean isOpen();

	// 写入一段 PCM 样本。
	void write(short[] samples, int offs, int len) throws JavaLayerException;

	// 关闭设备。
	void close();

	// 冲刷残留缓冲。
	void flush();

	// 当前播放位置。
	int getPosition();
}
