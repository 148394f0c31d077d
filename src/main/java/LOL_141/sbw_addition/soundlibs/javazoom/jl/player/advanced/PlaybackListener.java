/*
 * Callback base for playback start and finish; subclasses override only the hooks they need.
 */
package LOL_141.sbw_addition.soundlibs.javazoom.jl.player.advanced;

/**
 * 播放事件监听器：在播放开始/结束时被回调，默认不做任何事。
 */
public abstract class PlaybackListener
{
	public void playbackStarted(PlaybackEvent evt)
	{
	}

	public void playbackFinished(PlaybackEvent evt)
	{
	}
}
