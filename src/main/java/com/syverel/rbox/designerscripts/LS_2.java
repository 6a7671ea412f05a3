/*
 * Centers panel1 horizontally after scaling, then moves buttoncancel to its left edge and buttonok
 * to its right edge, changing only left positions.
 */
package com.syverel.rbox.designerscripts;

public class LS_2 {

public static void LS_general (anywheresoftware.b4a.BA ba, android.view.View parent, anywheresoftware.b4a.keywords.LayoutValues _LV, java.util.Map _props, java.util.Map<String, anywheresoftware.b4a.keywords.LayoutBuilder.ViewWrapperAndAnchor> _anim, int width, int height, float scale) throws Exception  {
anywheresoftware.b4a.keywords.LayoutBuilder.setScaleRate(0.3);
anywheresoftware.b4a.keywords.LayoutBuilder.scaleAll(_anim);
// center the panel and align the buttons to its edges
_anim.get("panel1").vw.setLeft((int) (width*0.5-_anim.get("panel1").vw.getWidth()/2));
_anim.get("buttoncancel").vw.setLeft((int) (_anim.get("panel1").vw.getLeft()));
// With the panel at left 100 and width 500 and a 150 pixel button, the button's left becomes 450.
_anim.get("buttonok").vw.setLeft((int) (_anim.get("panel1").vw.getLeft()+_anim.get("panel1").vw.getWidth()-_anim.get("buttonok").vw.getWidth()));
return;
}
}
