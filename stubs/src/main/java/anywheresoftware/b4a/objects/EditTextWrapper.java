// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.EditTextWrapper, written from this
// project's callers (options' host, device id and token fields of layout "2"): a wrapper of an
// android.widget.EditText.
package anywheresoftware.b4a.objects;

import android.widget.EditText;

public class EditTextWrapper extends TextViewWrapper<EditText> {
}
