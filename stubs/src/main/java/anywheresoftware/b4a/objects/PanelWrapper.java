// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.PanelWrapper, written from this
// project's callers (panel1 of layout "2", which the designer script LS_2 centres): a wrapper of an
// android.view.ViewGroup holding other views.
package anywheresoftware.b4a.objects;

import android.view.ViewGroup;

public class PanelWrapper extends ViewWrapper<ViewGroup> {
}
