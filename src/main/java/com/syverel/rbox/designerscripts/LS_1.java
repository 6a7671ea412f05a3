/*
 * Lays out a screen from its pixel width, height and density scale by moving and resizing named
 * views after an overall scale pass. Portrait and landscape differ only in the size of
 * labelcontrol and its distance from the bottom, with labelmode and labelcache kept just above
 * that margin. The remaining views are stacked upward from labelcontrol, and labeltitle fills the
 * gap below labelversion. Order matters because each step reads positions or sizes that earlier
 * steps set.
 */
package com.syverel.rbox.designerscripts;

import anywheresoftware.b4a.BA;

public class LS_1 {

public static void LS_general (anywheresoftware.b4a.BA ba, android.view.View parent, anywheresoftware.b4a.keywords.LayoutValues _LV, java.util.Map _props, java.util.Map<String, anywheresoftware.b4a.keywords.LayoutBuilder.ViewWrapperAndAnchor> _anim, int width, int height, float scale) throws Exception  {
// The rate is set before scaleAll so every view is resized by it, and all later steps read these
// resized sizes.
anywheresoftware.b4a.keywords.LayoutBuilder.setScaleRate(0.3);
anywheresoftware.b4a.keywords.LayoutBuilder.scaleAll(_anim);
// landscape
if (BA.ObjectToBoolean(String.valueOf(!anywheresoftware.b4a.keywords.LayoutBuilder.isPortrait()))) { 
_anim.get("labelcontrol").vw.setHeight((int) (80.0*scale));
((anywheresoftware.b4a.keywords.LayoutBuilder.DesignerTextSizeMethod)_anim.get("labelcontrol").vw).setTextSize((float) (60));
// Bottom-anchored: with height 1000 and scale 2, the height becomes 160 and the top 1000 - 20 -
// 160 = 820.
_anim.get("labelcontrol").vw.setTop((int) (height*1.0-10.0*scale-_anim.get("labelcontrol").vw.getHeight()));
_anim.get("labelmode").vw.setTop((int) (height*1.0-20.0*scale-_anim.get("labelmode").vw.getHeight()));
_anim.get("labelcache").vw.setTop((int) (height*1.0-20.0*scale-_anim.get("labelcache").vw.getHeight()));
 }else {
_anim.get("labelcontrol").vw.setHeight((int) (100.0*scale));
((anywheresoftware.b4a.keywords.LayoutBuilder.DesignerTextSizeMethod)_anim.get("labelcontrol").vw).setTextSize((float) (80));
_anim.get("labelcontrol").vw.setTop((int) (height*1.0-20.0*scale-_anim.get("labelcontrol").vw.getHeight()));
_anim.get("labelmode").vw.setTop((int) (height*1.0-40.0*scale-_anim.get("labelmode").vw.getHeight()));
_anim.get("labelcache").vw.setTop((int) (height*1.0-40.0*scale-_anim.get("labelcache").vw.getHeight()));
 };
// Width copies the height just set, so the control is square and must be sized before it is
// centered.
_anim.get("labelcontrol").vw.setWidth(_anim.get("labelcontrol").vw.getHeight());
// Centered with integer halving, so with width 720 and a 200 pixel control the left edge is 260.
_anim.get("labelcontrol").vw.setLeft((int) (width*0.5-_anim.get("labelcontrol").vw.getWidth()/2));
// Each view sits directly on top of the one below, so this chain must run from labelcontrol
// upward.
_anim.get("labeltime").vw.setTop((int) (_anim.get("labelcontrol").vw.getTop()-_anim.get("labeltime").vw.getHeight()));
_anim.get("progressbarposition").vw.setTop((int) (_anim.get("labeltime").vw.getTop()-_anim.get("progressbarposition").vw.getHeight()));
_anim.get("labelmessage").vw.setTop((int) (_anim.get("progressbarposition").vw.getTop()-_anim.get("labelmessage").vw.getHeight()));
// with enough room the title is inset by half a message height
if (_anim.get("labelmessage").vw.getTop()-(_anim.get("labelversion").vw.getTop()+_anim.get("labelversion").vw.getHeight())>=100) { 
// With version bottom 100, message top 300 and message height 40, the gap of 200 qualifies, so the
// title gets top 120 and height 180.
_anim.get("labeltitle").vw.setTop((int) ((_anim.get("labelversion").vw.getTop()+_anim.get("labelversion").vw.getHeight())+_anim.get("labelmessage").vw.getHeight()/(double)2));
_anim.get("labeltitle").vw.setHeight((int)((_anim.get("labelmessage").vw.getTop()-((_anim.get("labelversion").vw.getTop()+_anim.get("labelversion").vw.getHeight())+_anim.get("labelmessage").vw.getHeight()/(double)2))));
 }else {
// With a gap under 100 pixels the title takes the whole gap with no inset.
_anim.get("labeltitle").vw.setTop((int) ((_anim.get("labelversion").vw.getTop()+_anim.get("labelversion").vw.getHeight())));
_anim.get("labeltitle").vw.setHeight((int)(((_anim.get("labelmessage").vw.getTop()-(_anim.get("labelversion").vw.getTop()+_anim.get("labelversion").vw.getHeight())))));
 };
return;
}
}
