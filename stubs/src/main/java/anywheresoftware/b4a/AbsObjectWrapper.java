// Stand-in for the B4A runtime class anywheresoftware.b4a.AbsObjectWrapper: a wrapper that holds
// one Android/Java object (List, Map, Cursor, JavaObject target, ResumableSub, ...).
package anywheresoftware.b4a;

public abstract class AbsObjectWrapper<T> {
	private T object;

	/** Puts o into the wrapper w and returns w (generated code casts it to the wrapper type). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static AbsObjectWrapper ConvertToWrapper(AbsObjectWrapper w, Object o) {
		if (o instanceof AbsObjectWrapper)
			o = ((AbsObjectWrapper) o).getObjectOrNull();
		w.setObject(o);
		return w;
	}

	public void setObject(T o) {
		this.object = o;
	}

	/** The wrapped object; fails like B4A when the wrapper was never initialized. */
	public T getObject() {
		if (object == null)
			throw new RuntimeException("Object should first be initialized (" + getClass().getSimpleName() + ").");
		return object;
	}

	public T getObjectOrNull() {
		return object;
	}

	public boolean IsInitialized() {
		return object != null;
	}
}
