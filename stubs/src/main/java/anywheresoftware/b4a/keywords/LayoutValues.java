// Stand-in for the B4A runtime class anywheresoftware.b4a.keywords.LayoutValues, written from this
// project's callers (the designer scripts receive it as _LV): the scale of the screen that a layout
// is loaded for.
package anywheresoftware.b4a.keywords;

/**
 * Only Scale is held here, while the B4A class also carries the screen's Width and Height.
 */
public class LayoutValues {
	/** The display density (1 at 160 dpi): the designer scripts multiply dip values by it. */
	public float Scale;
}
