// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.MediaPlayerWrapper (the
// MediaPlayer object for local files), written from this project's callers (audioplayer) on
// android.media.MediaPlayer. Load prepares the file synchronously; when playback reaches the end,
// <eventname>_complete is raised on the BA given to Initialize2, on the main looper.
package anywheresoftware.b4a.objects;

import android.media.MediaPlayer;

import anywheresoftware.b4a.BA;

import java.util.Locale;

public class MediaPlayerWrapper {
	private MediaPlayer mp;
	private BA ba;
	private String eventName;
	/** true between a successful Load (prepare) and Stop / Release: start, pause and stop are valid. */
	private boolean prepared;

	/** Creates the player; its completion raises eventname_complete on ba. */
	public void Initialize2(BA ba, String EventName) {
		this.ba = ba;
		this.eventName = EventName == null ? "" : EventName.toLowerCase(Locale.ROOT);
		if (mp != null)
			mp.release();
		mp = new MediaPlayer();
		prepared = false;
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer p) {
				if (p != mp)
					return;
				if (MediaPlayerWrapper.this.ba != null && eventName.length() > 0)
					MediaPlayerWrapper.this.ba.raiseEventFromUI(MediaPlayerWrapper.this, eventName + "_complete");
			}
		});
	}

	private MediaPlayer player() {
		if (mp == null)
			throw new IllegalStateException("MediaPlayer is not initialized (or was released)");
		return mp;
	}

	/**
	 * Loads the file dir/fileName (the data source is its absolute path) and prepares it; returns
	 * when it is ready to play. A missing or unreadable file throws.
	 */
	public void Load(String Dir, String FileName) throws java.io.IOException {
		MediaPlayer p = player();
		java.io.File f = new java.io.File(Dir, FileName);
		// Only a file on the device's file system loads here. The B4A MediaPlayer also loads files
		// from File.DirAssets, which this stub treats as a plain directory path, so it throws
		// FileNotFoundException.
		if (!f.isFile())
			throw new java.io.FileNotFoundException(f.getAbsolutePath() + " (no such file)");
		prepared = false;
		p.reset();
		p.setDataSource(f.getAbsolutePath());
		p.prepare();
		prepared = true;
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

	/** Stops playback; a later Play needs a new Load. Without a loaded file there is nothing to stop. */
	public void Stop() {
		MediaPlayer p = player();
		if (prepared) {
			p.stop();
			prepared = false;
		}
	}

	/** Releases the player; Initialize2 makes a new one. */
	public void Release() {
		if (mp != null) {
			MediaPlayer p = mp;
			mp = null;
			prepared = false;
			p.release();
		}
	}

	/** Volume of each channel, 0 to 1. */
	public void SetVolume(float Left, float Right) {
		player().setVolume(Left, Right);
	}

	/** Duration of the loaded file in milliseconds (0 when nothing is loaded). */
	public int getDuration() {
		if (mp == null || !prepared)
			return 0;
		return mp.getDuration();
	}

	/** Current position in milliseconds (0 when nothing is loaded). */
	public int getPosition() {
		if (mp == null || !prepared)
			return 0;
		return mp.getCurrentPosition();
	}
}
