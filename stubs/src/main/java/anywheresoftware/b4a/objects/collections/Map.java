// Stand-in for the B4A runtime class anywheresoftware.b4a.objects.collections.Map, written from
// this project's callers: a wrapper of a java.util.Map that keeps insertion order (LinkedHashMap).
package anywheresoftware.b4a.objects.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class Map extends AbsObjectWrapper<java.util.Map<Object, Object>> {

	public void Initialize() {
		setObject(new LinkedHashMap<Object, Object>());
	}

	/** Puts the item; returns the previous value of the key (or null). */
	public Object Put(Object key, Object value) {
		return getObject().put(key, value);
	}

	public Object Get(Object key) {
		return getObject().get(key);
	}

	/** The value of key, or defaultValue when the map does not hold the key. */
	public Object GetDefault(Object key, Object defaultValue) {
		java.util.Map<Object, Object> m = getObject();
		if (!m.containsKey(key))
			return defaultValue;
		return m.get(key);
	}

	public boolean ContainsKey(Object key) {
		return getObject().containsKey(key);
	}

	public Object Remove(Object key) {
		return getObject().remove(key);
	}

	public void Clear() {
		getObject().clear();
	}

	public int getSize() {
		return getObject().size();
	}

	/** A snapshot of the keys, in insertion order (safe to iterate while removing from the map). */
	public BA.IterableList Keys() {
		return new Snapshot(new ArrayList<Object>(getObject().keySet()));
	}

	private static final class Snapshot implements BA.IterableList {
		private final ArrayList<Object> items;

		Snapshot(ArrayList<Object> items) {
			this.items = items;
		}

		public int getSize() {
			return items.size();
		}

		public Object Get(int index) {
			return items.get(index);
		}
	}
}
