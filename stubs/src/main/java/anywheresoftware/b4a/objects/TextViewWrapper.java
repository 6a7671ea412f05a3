// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.TextViewWrapper, written from this
// project's callers: the text members shared by the label, button and edit text wrappers, and the
// designer's text size method (LS_1 sets the control's text size through it).
package anywheresoftware.b4a.objects;

import android.util.TypedValue;
import android.widget.TextView;

import anywheresoftware.b4a.keywords.LayoutBuilder;

public class TextViewWrapper<T extends TextView> extends ViewWrapper<T> implements LayoutBuilder.DesignerTextSizeMethod {
	public void setText(CharSequence text) {
		getObject().setText(text);
	}

	public String getText() {
		return String.valueOf(getObject().getText());
	}

	/** The text size in scaled points (sp), as the designer sets it. */
	@Override
	public void setTextSize(float size) {
		getObject().setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	@Override
	public float getTextSize() {
		float sd = getObject().getResources().getDisplayMetrics().scaledDensity;
		return getObject().getTextSize() / (sd == 0 ? 1f : sd);
	}
}
