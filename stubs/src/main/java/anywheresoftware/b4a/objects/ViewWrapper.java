// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.ViewWrapper, written from this
// project's callers (the designer scripts LS_1/LS_2 and the main/options activities): a wrapper of
// an android.view.View whose position and size are pixels on its AbsoluteLayout.LayoutParams, and
// whose click raises "<eventname>_click" on the module's BA.
package anywheresoftware.b4a.objects;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

@SuppressWarnings("deprecation")
public class ViewWrapper<T extends View> extends AbsObjectWrapper<T> {
	/** The event name (lower case) given by the layout (the view's name) or by Initialize. */
	protected String eventName;
	protected BA ba;

	/** Connects the view's click to ba: it raises eventName_click when the module has that sub. */
	public void innerInitialize(final BA ba, final String eventName, boolean keepOldObject) {
		this.ba = ba;
		this.eventName = eventName == null ? "" : eventName.toLowerCase(java.util.Locale.ROOT);
		final View v = getObject();
		final Object sender = this;
		if (ba == null || this.eventName.length() == 0)
			return;
		if (ba.subExists(this.eventName + "_click")) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ba.raiseEvent(sender, ViewWrapper.this.eventName + "_click");
				}
			});
		}
	}

	/** The view's layout parameters as absolute pixels (made so when they are not). */
	protected AbsoluteLayout.LayoutParams params() {
		View v = getObject();
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp instanceof AbsoluteLayout.LayoutParams)
			return (AbsoluteLayout.LayoutParams) lp;
		AbsoluteLayout.LayoutParams a;
		if (lp == null)
			a = new AbsoluteLayout.LayoutParams(v.getWidth(), v.getHeight(), v.getLeft(), v.getTop());
		else
			a = new AbsoluteLayout.LayoutParams(lp.width, lp.height, v.getLeft(), v.getTop());
		v.setLayoutParams(a);
		return a;
	}

	private void apply(AbsoluteLayout.LayoutParams lp) {
		getObject().setLayoutParams(lp);
	}

	public int getLeft() {
		return params().x;
	}

	public void setLeft(int left) {
		AbsoluteLayout.LayoutParams lp = params();
		lp.x = left;
		apply(lp);
	}

	public int getTop() {
		return params().y;
	}

	public void setTop(int top) {
		AbsoluteLayout.LayoutParams lp = params();
		lp.y = top;
		apply(lp);
	}

	public int getWidth() {
		return params().width;
	}

	public void setWidth(int width) {
		AbsoluteLayout.LayoutParams lp = params();
		lp.width = width;
		apply(lp);
	}

	public int getHeight() {
		return params().height;
	}

	public void setHeight(int height) {
		AbsoluteLayout.LayoutParams lp = params();
		lp.height = height;
		apply(lp);
	}

	public boolean RequestFocus() {
		return getObject().requestFocus();
	}
}
