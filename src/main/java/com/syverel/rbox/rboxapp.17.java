package com.syverel.rbox;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

import ice.rootcmd.RootCmd;

public class rboxapp extends B4AClass.ImplB4AClass implements BA.SubDelegator {

	public static class ResumableSub_Update extends BA.ResumableSub {
		public ResumableSub_Update(com.syverel.rbox.rboxapp parent) {
			this.parent = parent;
		}
		com.syverel.rbox.rboxapp parent;
		String _subname = "";
		String _apkname = "";
		RootCmd _rootcmd = null;

		@Override
		public void resume(BA ba, Object[] result) throws Exception{

            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        this.state = 1;
                        _subname = "Update";
                        parent._updatestate = parent._update_none;
                        parent._statusmessage = "Updating...";
                        parent._tracelog(_subname,"Start updating");
                        _apkname = "update.apk";
                        if (true) break;

                    case 1:
                        // with root the apk is installed here, otherwise the regular installer is used
                        this.state = 36;
                        if (parent._hasroot) {
                            this.state = 3;
                        }
                        else {
                            this.state = 35;
                        }
                        if (true) break;

                    case 3:
                        this.state = 4;
                        if (true) break;

                    case 4:
                        this.state = 33;
                        if (File.getExternalWritable()) {
                            this.state = 6;
                        }
                        else {
                            this.state = 28;
                        }
                        if (true) break;

                    case 6:
                        this.state = 7;
                        if (true) break;

                    case 7:
                        this.state = 26;
                        if (File.Exists(starter._fileprovider._shareddir,_apkname)) {
                            this.state = 9;
                        }
                        else {
                            this.state = 21;
                        }
                        if (true) break;

                    case 9:
                        this.state = 10;
                        _rootcmd = new RootCmd();
                        if (true) break;

                    case 10:
                        this.state = 19;
                        if (!_rootcmd.InstallApk(File.Combine(starter._fileprovider._shareddir,_apkname))) {
                            this.state = 12;
                        }
                        else {
                            this.state = 18;
                        }
                        if (true) break;

                    case 12:
                        this.state = 13;
                        parent._hasroot = parent.__c.False;
                        parent._statusmessage = "Update Error #1";
                        parent._tracelog(_subname,"InstallApk Error");
                        if (true) break;

                    case 13:
                        this.state = 16;
                        if (parent._state != parent._state_off) {
                            this.state = 15;
                        }
                        if (true) break;

                    case 15:
                        this.state = 16;
                        parent.__c.Sleep(parent.getActivityBA(),this,(int) (3000));
                        this.state = 37;
                        return;
                    case 37:
                        this.state = 16;
                        parent._play(parent._play_mode_automatically);
                        if (true) break;

                    case 16:
                        this.state = 19;
                        if (true) break;

                    case 18:
                        this.state = 19;
                        parent._tracelog(_subname,"ok");
                        if (true) break;

                    case 19:
                        this.state = 26;
                        if (true) break;

                    case 21:
                        this.state = 22;
                        parent._hasroot = parent.__c.False;
                        parent._statusmessage = "Update Error #2";
                        parent._tracelog(_subname,"Update Error. Apk not found");
                        if (true) break;

                    case 22:
                        this.state = 25;
                        if (parent._state != parent._state_off) {
                            this.state = 24;
                        }
                        if (true) break;

                    case 24:
                        this.state = 25;
                        parent.__c.Sleep(parent.getActivityBA(),this,(int) (3000));
                        this.state = 38;
                        return;
                    case 38:
                        this.state = 25;
                        parent._play(parent._play_mode_automatically);
                        if (true) break;

                    case 25:
                        this.state = 26;
                        if (true) break;

                    case 26:
                        this.state = 33;
                        if (true) break;

                    case 28:
                        this.state = 29;
                        parent._hasroot = parent.__c.False;
                        parent._statusmessage = "Update Error #3";
                        parent._tracelog(_subname,"Update Error. ExternalWritable=false");
                        if (true) break;

                    case 29:
                        this.state = 32;
                        if (parent._state != parent._state_off) {
                            this.state = 31;
                        }
                        if (true) break;

                    case 31:
                        this.state = 32;
                        parent.__c.Sleep(parent.getActivityBA(),this,(int) (3000));
                        this.state = 39;
                        return;
                    case 39:
                        this.state = 32;
                        parent._play(parent._play_mode_automatically);
                        if (true) break;

                    case 32:
                        this.state = 33;
                        if (true) break;

                    case 33:
                        this.state = 36;
                        if (true) break;

                    case 35:
                        this.state = 36;
                        parent._installapk(_apkname);
                        if (true) break;

                    case 36:
                        this.state = -1;
                        if (true) break;
                }
            }
        }
	}
	public static class ResumableSub_ValidateCacheFastAsync extends BA.ResumableSub {
		public ResumableSub_ValidateCacheFastAsync(com.syverel.rbox.rboxapp parent) {
			this.parent = parent;
		}
		com.syverel.rbox.rboxapp parent;
		long _fscount = 0L;
		boolean _ok = false;

		@Override
		public void resume(BA ba, Object[] result) throws Exception{

            while (true) {
                switch (state) {
                    case -1:
                        parent.__c.ReturnFromResumableSub(this,null);
                        return;
                    case 0:
                        this.state = 1;
                        parent.__c.WaitFor("complete", ba, this,(Object)(parent._countdirasync(parent._cachedir)));
                        this.state = 8;
                        return;
                    case 8:
                        this.state = 1;
                        _fscount = (Long) result[0];
                        if (true) break;

                    case 1:
                        // a negative count means the directory could not be read
                        this.state = 4;
                        if (_fscount<0L) {
                            this.state = 3;
                        }
                        if (true) break;

                    case 3:
                        this.state = 4;
                        parent._tracelog("ValidateCacheFastAsync","Can't access MusicDir");
                        parent.__c.ReturnFromResumableSub(this,parent.__c.False);
                        return;

                    case 4:
                        this.state = 7;
                        if (_fscount==parent._cachemap.getSize()) {
                            this.state = 6;
                        }
                        if (true) break;

                    case 6:
                        this.state = 7;
                        parent.__c.ReturnFromResumableSub(this,parent.__c.True);
                        return;

                    case 7:
                        this.state = -1;
                        parent._tracelog("ValidateCacheFastAsync","Mismatch: FS=" + parent.__c.SmartStringFormatter("",(Object)(_fscount)) + ", CacheMap=" + parent.__c.SmartStringFormatter("",(Object)(parent._cachemap.getSize())) + ". Rebuilding...");
                        parent.__c.WaitFor("complete", ba, this,(Object)(parent._rebuildcachemapasync()));
                        this.state = 9;
                        return;
                    case 9:
                        this.state = -1;
                        _ok = (Boolean) result[0];
                        parent.__c.ReturnFromResumableSub(this,_ok);
                        return;
                }
            }
        }
	}
}
