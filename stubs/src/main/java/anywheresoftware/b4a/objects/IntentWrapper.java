// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.IntentWrapper, written from this
// project's callers: wraps a real android.content.Intent.
package anywheresoftware.b4a.objects;

import android.content.Intent;
import android.net.Uri;

import anywheresoftware.b4a.AbsObjectWrapper;

public class IntentWrapper extends AbsObjectWrapper<Intent> {
	/** An intent with the action and (when not empty) the data URI. */
	public void Initialize(String action, String uri) {
		Intent i = new Intent(action);
		if (uri != null && uri.length() > 0)
			i.setData(Uri.parse(uri));
		setObject(i);
	}

	public int getFlags() {
		return getObject().getFlags();
	}

	public void setFlags(int flags) {
		getObject().setFlags(flags);
	}

	/** Sets the MIME type, keeping the data URI. */
	public void SetType(String type) {
		Intent i = getObject();
		i.setDataAndType(i.getData(), type);
	}
}
