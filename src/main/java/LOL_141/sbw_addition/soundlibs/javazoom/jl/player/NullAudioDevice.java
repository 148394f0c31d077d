/*
 * Output device that keeps its base class behaviour and always reports playback position 0.
 */
package LOL_141.sbw_addition.soundlibs.javazoom.jl.player;

/**
 * 空输出设备，播放位置恒为 0。
 */
public class NullAudioDevice extends AudioDeviceBase
{
	public int getPosition()
	{
		return 0;
	}
}
