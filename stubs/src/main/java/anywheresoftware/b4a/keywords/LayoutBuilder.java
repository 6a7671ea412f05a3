// Stand-in for the B4A runtime class anywheresoftware.b4a.keywords.LayoutBuilder, written from this
// project's callers (the designer scripts designerscripts/LS_1 and LS_2 and the activities'
// LoadLayout): it inflates the Android layout resource "layout" + name, wraps every view that has an
// id, runs the designer script LS_<name> on them (auto scale, explicit positions in pixels) and binds
// each wrapper to the module's field "_" + id name, with the view's events raised on the module.
package anywheresoftware.b4a.keywords;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.EditTextWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.ProgressBarWrapper;
import anywheresoftware.b4a.objects.ViewWrapper;

@SuppressWarnings("deprecation")
public class LayoutBuilder {
	/** The auto scale rate set by the running designer script (0 = no auto scale). */
	private static double scaleRate = 0;
	/** Size (pixels) and density of the layout being loaded. */
	private static int currentWidth;
	private static int currentHeight;
	private static float currentScale = 1f;

	/** A view of the layout as the designer script sees it. */
	public static class ViewWrapperAndAnchor {
		public final ViewWrapper<?> vw;
		public final String name;

		public ViewWrapperAndAnchor(String name, ViewWrapper<?> vw) {
			this.name = name;
			this.vw = vw;
		}
	}

	/** The designer's text size setter; views with text implement it. */
	public interface DesignerTextSizeMethod {
		void setTextSize(float size);

		float getTextSize();
	}

	public static void setScaleRate(double rate) {
		scaleRate = rate;
	}

	/**
	 * The auto scale factor: 1 + rate * ((width + height) / (320 dip + 430 dip) - 1), so a screen of
	 * 320 x 430 dip keeps the designer's sizes and a larger one scales them up by the rate.
	 */
	public static double getScaleFactor() {
		double dip = currentScale <= 0 ? 1 : currentScale;
		double delta = (currentWidth + currentHeight) / (dip * (320 + 430)) - 1;
		return 1 + scaleRate * delta;
	}

	/** Scales position, size and text size of every view by the auto scale factor. */
	public static void scaleAll(Map<String, ViewWrapperAndAnchor> views) {
		double f = getScaleFactor();
		if (f == 1)
			return;
		for (ViewWrapperAndAnchor a : views.values()) {
			ViewWrapper<?> vw = a.vw;
			vw.setLeft((int) Math.round(vw.getLeft() * f));
			vw.setTop((int) Math.round(vw.getTop() * f));
			vw.setWidth((int) Math.round(vw.getWidth() * f));
			vw.setHeight((int) Math.round(vw.getHeight() * f));
			if (vw instanceof DesignerTextSizeMethod) {
				DesignerTextSizeMethod t = (DesignerTextSizeMethod) vw;
				t.setTextSize((float) (t.getTextSize() * f));
			}
		}
	}

	/** True when the layout being loaded is taller than wide. */
	public static boolean isPortrait() {
		return currentHeight >= currentWidth;
	}

	/**
	 * Loads the layout name into parent (an AbsoluteLayout of width x height pixels): inflates the
	 * resource "layout" + name, moves its views into parent, runs the designer script and binds the
	 * views to module fields. module is the activity (or null): its class, or ba's module class,
	 * holds the fields "_" + view name (static or instance fields).
	 */
	public static LayoutValues loadLayout(String name, ViewGroup parent, BA ba, Object module) throws Exception {
		int width = parent.getWidth();
		int height = parent.getHeight();
		Context c = parent.getContext();
		if (width <= 0 || height <= 0) {
			width = c.getResources().getDisplayMetrics().widthPixels;
			height = c.getResources().getDisplayMetrics().heightPixels;
		}
		return loadLayout(name, parent, width, height, ba, module);
	}

	public static LayoutValues loadLayout(String name, ViewGroup parent, int width, int height, BA ba, Object module)
			throws Exception {
		Context c = parent.getContext();
		Resources res = c.getResources();
		String resName = "layout" + name.toLowerCase(Locale.ROOT);
		int id = res.getIdentifier(resName, "layout", c.getPackageName());
		if (id == 0)
			throw new RuntimeException("Layout file not found: " + name + " (resource layout/" + resName + ")");
		View root = LayoutInflater.from(c).inflate(id, parent, false);

		// the layout's views become views of parent, as the designer's views are the activity's
		ArrayList<View> top = new ArrayList<View>();
		if (root instanceof ViewGroup && root.getId() == View.NO_ID) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++)
				top.add(g.getChildAt(i));
			g.removeAllViews();
		} else {
			top.add(root);
		}
		for (View v : top) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			AbsoluteLayout.LayoutParams a = toAbsolute(v, lp, width, height);
			parent.addView(v, a);
			resolveChildren(v);
		}

		// wrappers by view name, in layout order
		LinkedHashMap<String, ViewWrapperAndAnchor> anim = new LinkedHashMap<String, ViewWrapperAndAnchor>();
		HashMap<String, Object> props = new HashMap<String, Object>();
		Class<?> moduleClass = module != null ? module.getClass() : (ba == null ? null : ba.getModuleClass());
		for (View v : top)
			collect(v, res, anim, props, moduleClass);

		LayoutValues lv = new LayoutValues();
		lv.Scale = res.getDisplayMetrics().density;

		// designer script
		String pkg = ba != null && ba.packageName != null ? ba.packageName : c.getPackageName();
		Class<?> script = null;
		try {
			script = Class.forName(pkg + ".designerscripts.LS_" + name.toLowerCase(Locale.ROOT));
		} catch (ClassNotFoundException e) {
			BA.LogInfo("LayoutBuilder: no designer script for layout " + name);
		}
		if (script != null) {
			Method m = script.getMethod("LS_general", BA.class, View.class, LayoutValues.class, Map.class, Map.class,
					int.class, int.class, float.class);
			int oldW = currentWidth, oldH = currentHeight;
			float oldS = currentScale;
			double oldRate = scaleRate;
			currentWidth = width;
			currentHeight = height;
			currentScale = lv.Scale;
			scaleRate = 0;
			try {
				m.invoke(null, ba, parent, lv, props, anim, width, height, lv.Scale);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof Exception)
					throw (Exception) t;
				throw new RuntimeException(t);
			} finally {
				currentWidth = oldW;
				currentHeight = oldH;
				currentScale = oldS;
				scaleRate = oldRate;
			}
		}

		// bind the wrappers and connect their events
		for (ViewWrapperAndAnchor a : anim.values()) {
			bind(moduleClass, module, a.name, a.vw);
			a.vw.innerInitialize(ba, a.name, true);
		}
		parent.requestLayout();
		return lv;
	}

	/** Absolute pixel layout params for v inside a container of cw x ch pixels. */
	private static AbsoluteLayout.LayoutParams toAbsolute(View v, ViewGroup.LayoutParams lp, int cw, int ch) {
		int x = 0, y = 0, w, h;
		if (lp == null) {
			w = ViewGroup.LayoutParams.WRAP_CONTENT;
			h = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			w = lp.width;
			h = lp.height;
			if (lp instanceof AbsoluteLayout.LayoutParams) {
				x = ((AbsoluteLayout.LayoutParams) lp).x;
				y = ((AbsoluteLayout.LayoutParams) lp).y;
			} else if (lp instanceof ViewGroup.MarginLayoutParams) {
				x = ((ViewGroup.MarginLayoutParams) lp).leftMargin;
				y = ((ViewGroup.MarginLayoutParams) lp).topMargin;
			}
		}
		if (w == ViewGroup.LayoutParams.MATCH_PARENT)
			w = Math.max(0, cw - x);
		if (h == ViewGroup.LayoutParams.MATCH_PARENT)
			h = Math.max(0, ch - y);
		if (w == ViewGroup.LayoutParams.WRAP_CONTENT || h == ViewGroup.LayoutParams.WRAP_CONTENT) {
			v.measure(View.MeasureSpec.makeMeasureSpec(Math.max(cw, 0), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(Math.max(ch, 0), View.MeasureSpec.AT_MOST));
			if (w == ViewGroup.LayoutParams.WRAP_CONTENT)
				w = v.getMeasuredWidth();
			if (h == ViewGroup.LayoutParams.WRAP_CONTENT)
				h = v.getMeasuredHeight();
		}
		return new AbsoluteLayout.LayoutParams(w, h, x, y);
	}

	/** Makes the layout params of v's descendants absolute pixels too. */
	private static void resolveChildren(View v) {
		if (!(v instanceof ViewGroup) || !(v instanceof AbsoluteLayout))
			return;
		ViewGroup g = (ViewGroup) v;
		AbsoluteLayout.LayoutParams own = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
		for (int i = 0; i < g.getChildCount(); i++) {
			View ch = g.getChildAt(i);
			ch.setLayoutParams(toAbsolute(ch, ch.getLayoutParams(), own.width, own.height));
			resolveChildren(ch);
		}
	}

	/** Wraps v and its descendants that have an id, keyed by the id's name in lower case. */
	private static void collect(View v, Resources res, Map<String, ViewWrapperAndAnchor> anim,
			Map<String, Object> props, Class<?> moduleClass) {
		if (v.getId() != View.NO_ID) {
			String n = null;
			try {
				n = res.getResourceEntryName(v.getId()).toLowerCase(Locale.ROOT);
			} catch (Resources.NotFoundException e) {
				// a generated id: not a designer view
			}
			if (n != null) {
				ViewWrapper<?> w = wrap(v);
				anim.put(n, new ViewWrapperAndAnchor(n, w));
				props.put(n, v);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), res, anim, props, moduleClass);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ViewWrapper<?> wrap(View v) {
		ViewWrapper w;
		if (v instanceof EditText)
			w = new EditTextWrapper();
		else if (v instanceof Button)
			w = new ButtonWrapper();
		else if (v instanceof TextView)
			w = new LabelWrapper();
		else if (v instanceof ProgressBar)
			w = new ProgressBarWrapper();
		else if (v instanceof ViewGroup)
			w = new PanelWrapper();
		else
			w = new ViewWrapper();
		w.setObject(v);
		return w;
	}

	/** Puts w into the field "_" + name of the module (static, or of the instance module). */
	private static void bind(Class<?> moduleClass, Object module, String name, ViewWrapper<?> w) throws Exception {
		if (moduleClass == null)
			return;
		Field f = null;
		for (Class<?> k = moduleClass; k != null && f == null; k = k.getSuperclass()) {
			for (Field cand : k.getDeclaredFields()) {
				if (cand.getName().equalsIgnoreCase("_" + name)) {
					f = cand;
					break;
				}
			}
		}
		if (f == null)
			return;
		if (!f.getType().isInstance(w))
			throw new RuntimeException("Layout view " + name + " is a " + w.getClass().getSimpleName()
					+ " but the module declares " + f.getType().getSimpleName());
		f.setAccessible(true);
		if (Modifier.isStatic(f.getModifiers()))
			f.set(null, w);
		else if (module != null)
			f.set(module, w);
	}

}
