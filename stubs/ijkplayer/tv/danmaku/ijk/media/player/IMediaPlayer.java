// Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player), written from the app's
// calls (view/MyVideoView). ijkplayer is not served; see README.
package tv.danmaku.ijk.media.player;

/** A media player, as seen by its listeners. */
public interface IMediaPlayer {
	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	void start();

	void pause();

	boolean isPlaying();
}
