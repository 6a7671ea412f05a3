// Stand-in for the B4A runtime class anywheresoftware.b4a.audio.MediaPlayerStreamWrapper (the
// streaming MediaPlayer of B4A's Audio library), written from this project's callers (audioplayer)
// on android.media.MediaPlayer. Load(ba, url) prepares the stream asynchronously and raises, on the
// BA given to Initialize, on the main looper: <eventname>_streamready() when it can play,
// <eventname>_streamerror(message, code) when it fails, <eventname>_complete() at its end.
// audioplayer reads the position through reflection (JavaObject.RunMethod("getPosition")), so
// getPosition is a public method of this class.
package anywheresoftware.b4a.audio;

import android.media.MediaPlayer;

import anywheresoftware.b4a.BA;

import java.util.Locale;

public class MediaPlayerStreamWrapper {
	private MediaPlayer mp;
	private BA ba;
	private String eventName;
	/** true while prepareAsync runs */
	private boolean preparing;
	/** true between streamready and Stop / Release / an error */
	private boolean prepared;

	/** Creates the player; its events are raised as eventname_xxx on ba. */
	public void Initialize(BA ba, String EventName) {
		this.ba = ba;
		this.eventName = EventName == null ? "" : EventName.toLowerCase(Locale.ROOT);
		if (mp != null)
			mp.release();
		final MediaPlayer p = new MediaPlayer();
		mp = p;
		preparing = false;
		prepared = false;
		p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer x) {
				if (x != mp || !preparing)
					return;
				preparing = false;
				prepared = true;
				raise("_streamready");
			}
		});
		p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer x, int what, int extra) {
				if (x != mp)
					return true;
				preparing = false;
				prepared = false;
				raise("_streamerror", errorMessage(what, extra), what);
				// handled: no completion follows the error
				return true;
			}
		});
		p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer x) {
				if (x != mp)
					return;
				raise("_complete");
			}
		});
	}

	private void raise(String suffix, Object... params) {
		BA b = ba;
		if (b != null && eventName.length() > 0)
			b.raiseEventFromUI(this, eventName + suffix, params);
	}

	private static String errorMessage(int what, int extra) {
		String w = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "server died"
				: what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? "unknown error" : "error " + what;
		String e;
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO:
			e = "I/O error";
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			e = "malformed stream";
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			e = "unsupported stream";
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			e = "timed out";
			break;
		default:
			e = "extra " + extra;
		}
		return "MediaPlayer stream " + w + " (" + e + ")";
	}

	private MediaPlayer player() {
		if (mp == null)
			throw new IllegalStateException("MediaPlayerStreamWrapper is not initialized (or was released)");
		return mp;
	}

	/**
	 * Starts loading the stream at Url (the data source is the URL string). Returns at once;
	 * streamready or streamerror follows. ba, when given, replaces the BA the events go to.
	 */
	public void Load(BA ba, String Url) throws java.io.IOException {
		if (ba != null)
			this.ba = ba;
		MediaPlayer p = player();
		prepared = false;
		preparing = false;
		p.reset();
		p.setDataSource(Url);
		preparing = true;
		p.prepareAsync();
	}

	public void Play() {
		player().start();
	}

	/** Pauses if playing. */
	public void Pause() {
		MediaPlayer p = player();
		if (prepared && p.isPlaying())
			p.pause();
	}

	/** Stops playback or aborts a load in progress; a later Play needs a new Load. */
	public void Stop() {
		MediaPlayer p = player();
		if (prepared) {
			p.stop();
			prepared = false;
		} else if (preparing) {
			preparing = false;
			p.reset();
		}
	}

	/** Releases the player; Initialize makes a new one. */
	public void Release() {
		if (mp != null) {
			MediaPlayer p = mp;
			mp = null;
			preparing = false;
			prepared = false;
			p.release();
		}
	}

	/** Volume of each channel, 0 to 1. */
	public void SetVolume(float Left, float Right) {
		player().setVolume(Left, Right);
	}

	/** Duration of the stream in milliseconds (0 before streamready; a live stream may report -1). */
	public int getDuration() {
		if (mp == null || !prepared)
			return 0;
		return mp.getDuration();
	}

	/** Current position in milliseconds (0 before streamready). */
	public int getPosition() {
		if (mp == null || !prepared)
			return 0;
		return mp.getCurrentPosition();
	}
}
