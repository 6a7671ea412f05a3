// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.collections.List, written from
// this project's callers: a wrapper of a java.util.List (ArrayList).
package anywheresoftware.b4a.objects.collections;

import java.util.ArrayList;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class List extends AbsObjectWrapper<java.util.List<Object>> implements BA.IterableList {

	/** Initializes an empty list. */
	public void Initialize() {
		setObject(new ArrayList<Object>());
	}

	/** Initializes the list with the items of another list (the same list object, as B4A does). */
	@SuppressWarnings("unchecked")
	public void Initialize2(Object list) {
		if (list instanceof AbsObjectWrapper)
			list = ((AbsObjectWrapper<?>) list).getObjectOrNull();
		if (list instanceof Object[]) {
			ArrayList<Object> a = new ArrayList<Object>();
			for (Object o : (Object[]) list)
				a.add(o);
			setObject(a);
		} else {
			setObject((java.util.List<Object>) list);
		}
	}

	public void Add(Object item) {
		getObject().add(item);
	}

	@SuppressWarnings("unchecked")
	public void AddAll(Object list) {
		if (list instanceof AbsObjectWrapper)
			list = ((AbsObjectWrapper<?>) list).getObject();
		getObject().addAll((java.util.Collection<Object>) list);
	}

	public void InsertAt(int index, Object item) {
		getObject().add(index, item);
	}

	public Object Get(int index) {
		return getObject().get(index);
	}

	public void Set(int index, Object item) {
		getObject().set(index, item);
	}

	public void RemoveAt(int index) {
		getObject().remove(index);
	}

	/** The index of the first item equal to value, or -1. */
	public int IndexOf(Object value) {
		return getObject().indexOf(value);
	}

	public void Clear() {
		getObject().clear();
	}

	public int getSize() {
		return getObject().size();
	}
}
