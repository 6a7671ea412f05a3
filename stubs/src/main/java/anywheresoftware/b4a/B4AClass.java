// Stand-in for the B4A runtime type anywheresoftware.b4a.B4AClass: the base of the project's
// classes (rboxapp, audioplayer, inidata, keyvaluestore, ...), holding the instance's BA.
package anywheresoftware.b4a;

public interface B4AClass {
	BA getActivityBA();

	/** Base of generated classes: ba is built by the class's innerInitialize. */
	public static abstract class ImplB4AClass implements B4AClass {
		protected BA ba;

		/** True once the class's Initialize has built its BA. */
		public boolean IsInitialized() {
			return ba != null;
		}

		public BA getActivityBA() {
			return ba;
		}
	}
}
