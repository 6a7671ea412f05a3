package com.syverel.rbox;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

/**
 * Parses INI-style text into one flat map. Section and key names are matched case-insensitively,
 * while values keep their case.
 */
public class inidata extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new BA(_ba, this, htSubs, "com.syverel.rbox.inidata");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", com.syverel.rbox.inidata.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
// keys are stored as "<section line in lower case>=<key in lower case>", e.g. "[general]=name"
public anywheresoftware.b4a.objects.collections.Map _entries = null;
public b4a.example.dateutils _dateutils = null;
public com.syverel.rbox.main _main = null;
public com.syverel.rbox.starter _starter = null;
public com.syverel.rbox.options _options = null;
public com.syverel.rbox.helper _helper = null;
public com.syverel.rbox.httputils2service _httputils2service = null;
public String _class_globals() throws Exception{
_entries = new anywheresoftware.b4a.objects.collections.Map();
return "";
}
public String  _clear() throws Exception{
_entries.Clear();
return "";
}
public String  _getvalue(String _section,String _key,String _defaultvalue) throws Exception{
String _qualifiedkey = "";
Object _v = null;
String _s = "";
if (_key== null || _key.length()==0) { 
return _defaultvalue;};
// This is built the same way as the stored keys, so section "General" and key "Name" look up
// "[general]=name", and an empty section looks up a key before the first header as "=name".
_qualifiedkey = (_section.length()==0 ? "" : "["+_section.toLowerCase()+"]")+"="+_key.toLowerCase();
_v = _entries.Get(_qualifiedkey);
if (_v!= null) { 
_s = BA.ObjectToString(_v);
// an empty stored value falls back to the default
if (_s.length()!=0) { 
return _s;};
 };
return _defaultvalue;
}
public String  _initialize(anywheresoftware.b4a.BA _ba,String _text) throws Exception{
innerInitialize(_ba);
Object _nl = null;
String[] _lines = null;
String _sec = "";
String _line = "";
char _first = '\0';
int _eq = 0;
String _key = "";
String _val = "";
// Re-initializing discards all entries from any earlier text.
_entries.Initialize();
// normalize CRLF and CR line endings to LF
_text = _text.replace(BA.ObjectToString(__c.Chr(13))+BA.ObjectToString(__c.Chr(10)),BA.ObjectToString(__c.Chr(10))).replace(BA.ObjectToString(__c.Chr(13)),BA.ObjectToString(__c.Chr(10)));
_nl = __c.Chr(10);
_lines = __c.Regex.Split(BA.ObjectToString(_nl),_text);
// Keys that come before the first section header are stored as "=key".
_sec = "";
{
final String[] allLines = _lines;
final int lineCount = allLines.length
;int lineIndex = 0;
;
for (; lineIndex < lineCount;lineIndex++){
_line = allLines[lineIndex];
_line = _line.trim();
if (_line.length()==0) { 
continue;};
_first = _line.charAt(0);
// lines starting with ';' or '#' are comments
if (_first==BA.ObjectToChar(";") || _first==BA.ObjectToChar("#")) { 
continue;};
// Whitespace inside the brackets is kept, so "[ a ]" does not match section "a".
if (_line.startsWith("[") && _line.endsWith("]")) { 
// the section keeps its brackets
_sec = _line.toLowerCase();
 }else {
_eq = _line.indexOf("=");
// Lines with no '=', or starting with '=', are skipped.
if (_eq>0) { 
_key = _line.substring(0,_eq).trim().toLowerCase();
if (_key.length()==0) { 
continue;};
// The value is everything after the first '=', so "url=a=b" stores "a=b". A repeated key
// overwrites the earlier value.
_val = _line.substring(_eq+1).trim();
_entries.Put(_sec+"="+_key,_val);
 };
 };
 }
};
return "";
}
public boolean  _hasentries() throws Exception{
return _entries.getSize()>0;
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
// No sub is dispatched through here, and every name reports not found.
return BA.SubDelegator.SubNotFound;
}
}
