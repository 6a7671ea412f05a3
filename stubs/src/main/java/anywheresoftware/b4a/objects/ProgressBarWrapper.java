// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.ProgressBarWrapper, written from
// this project's callers (main's progressbarposition of layout "1"): a wrapper of a horizontal
// android.widget.ProgressBar with progress 0..100.
package anywheresoftware.b4a.objects;

import android.widget.ProgressBar;

public class ProgressBarWrapper extends ViewWrapper<ProgressBar> {
	public void setProgress(int value) {
		getObject().setProgress(Math.max(0, Math.min(100, value)));
	}
}
