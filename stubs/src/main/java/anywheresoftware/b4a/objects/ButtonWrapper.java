// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.ButtonWrapper, written from this
// project's callers (options' OK and Cancel buttons of layout "2"): a wrapper of an
// android.widget.Button whose click raises "<name>_click".
package anywheresoftware.b4a.objects;

import android.widget.Button;

public class ButtonWrapper extends TextViewWrapper<Button> {
}
