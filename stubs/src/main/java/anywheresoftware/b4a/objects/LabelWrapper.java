// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.LabelWrapper, written from this
// project's callers (main's labels of layout "1"): a wrapper of an android.widget.TextView.
package anywheresoftware.b4a.objects;

import android.widget.TextView;

public class LabelWrapper extends TextViewWrapper<TextView> {
}
