/*
 * A persistent key-value store on an SQLite table named main, where each value is serialized with
 * B4XSerializator and kept as a blob under a unique text key. Initialize opens the database and
 * ensures the table before any other call; reads and writes then go through parameterized queries.
 * The encrypted variants wrap the same get and put path, adding a passkey-based encryption layer
 * around the serialized bytes.
 */
package com.syverel.rbox;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class keyvaluestore extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Shared by all instances, so the sub lookup table is loaded from the class only once.
     */
    private static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new BA(_ba, this, htSubs, "com.syverel.rbox.keyvaluestore");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", com.syverel.rbox.keyvaluestore.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4a.sql.SQL _database = null;
public anywheresoftware.b4a.randomaccessfile.B4XSerializator _serializer = null;
public b4a.example.dateutils _dateutils = null;
public com.syverel.rbox.main _main = null;
public com.syverel.rbox.starter _starter = null;
public com.syverel.rbox.options _options = null;
public com.syverel.rbox.helper _helper = null;
public com.syverel.rbox.httputils2service _httputils2service = null;
public String  _class_globals() throws Exception{
_database = new anywheresoftware.b4a.sql.SQL();
_serializer = new anywheresoftware.b4a.randomaccessfile.B4XSerializator();
return "";
}
public String  _close() throws Exception{
_database.Close();
return "";
}
public boolean  _containskey(String _key) throws Exception{
// Because key is the primary key, the count is 0 or 1; it comes back as text and is parsed before
// comparing.
return Double.parseDouble(_database.ExecQuerySingleResult2("SELECT count(key) FROM main WHERE key = ?",new String[]{_key}))>0.0;
}
public String  _createtable() throws Exception{
// The primary key makes INSERT OR REPLACE overwrite an existing key, and the NONE column type
// leaves stored blobs unconverted.
_database.ExecNonQuery("CREATE TABLE IF NOT EXISTS main(key TEXT PRIMARY KEY, value NONE)");
return "";
}
public String  _resettable() throws Exception{
// Dropping removes every row; recreating right after leaves an empty table so later calls still
// find it.
_database.ExecNonQuery("DROP TABLE main");
_createtable();
return "";
}
public Object  _getobject(String _key) throws Exception{
anywheresoftware.b4a.sql.SQL.ResultSetWrapper _rs = null;
Object _o = null;
_rs = (anywheresoftware.b4a.sql.SQL.ResultSetWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.sql.SQL.ResultSetWrapper(), _database.ExecQuery2("SELECT value FROM main WHERE key = ?",new String[]{_key})));
// A missing key yields Null, which getencrypted relies on to return its default.
_o = __c.Null;
if (_rs.NextRow()) { 
_o = _serializer.ConvertBytesToObject(_rs.GetBlob2(0));
 };
_rs.Close();
return _o;
}
public Object  _getencrypted(String _key,Object _defaultvalue,String _passkey) throws Exception{
anywheresoftware.b4a.object.B4XEncryption _encryption = null;
byte[] _data = null;
_encryption = new anywheresoftware.b4a.object.B4XEncryption();
// the stored object is the encrypted, serialized value
_data = (byte[])(_getobject(_key));
if (_data== null) { 
return _defaultvalue;};
// Reverses putencrypted: decrypt the stored bytes with the passkey, then deserialize them into the
// original value.
return _serializer.ConvertBytesToObject(_encryption.Decrypt(_data,_passkey));
}
public String  _initialize(anywheresoftware.b4a.BA _ba,String _dir,String _filename) throws Exception{
innerInitialize(_ba);
// An already open connection is closed before the file is reopened.
if (_database.IsInitialized()) { 
_database.Close();};
// The True flag creates the database file if it does not exist yet.
_database.Initialize(_dir,_filename,__c.True);
_createtable();
return "";
}
public String  _putencrypted(String _key,Object _value,String _passkey) throws Exception{
anywheresoftware.b4a.object.B4XEncryption _encryption = null;
_encryption = new anywheresoftware.b4a.object.B4XEncryption();
// serialize, encrypt, then serialize the encrypted bytes for storage
_database.ExecNonQuery2("INSERT OR REPLACE INTO main VALUES(?, ?)",__c.ArrayToList(new Object[]{_key,_serializer.ConvertObjectToBytes(_encryption.Encrypt(_serializer.ConvertObjectToBytes(_value),_passkey))}));
return "";
}
public String  _remove(String _key) throws Exception{
_database.ExecNonQuery2("DELETE FROM main WHERE key = ?",__c.ArrayToList(new Object[]{_key}));
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
