// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.ActivityWrapper, written from this
// project's callers (the main and options activity modules): the activity's root view, an
// AbsoluteLayout set as its content view, into which LoadLayout loads a designer layout.
package anywheresoftware.b4a.objects;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.LayoutBuilder;

@SuppressWarnings("deprecation")
public class ActivityWrapper extends ViewWrapper<ViewGroup> {
	private Activity activity;

	/** Creates the root layout of activity and makes it the content view. */
	public void Initialize(Activity activity, BA ba, String eventName) {
		this.activity = activity;
		AbsoluteLayout root = new AbsoluteLayout(activity);
		activity.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setObject(root);
	}

	/**
	 * Loads the designer layout name (resource "layout" + name) into the activity, runs its
	 * designer script and binds the views to the module's fields of the same names.
	 */
	public anywheresoftware.b4a.keywords.LayoutValues LoadLayout(String name, BA ba) throws Exception {
		return LayoutBuilder.loadLayout(name, getObject(), ba, activity);
	}

	public void Finish() {
		activity.finish();
	}
}
