// Stand-in for the B4A runtime class anywheresoftware.b4j.object.JavaObject, written from this
// project's callers: calls methods and reads fields of the wrapped object (or of a class, after
// InitializeStatic) by reflection.
package anywheresoftware.b4j.object;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import anywheresoftware.b4a.AbsObjectWrapper;

/**
 * Picks the first method whose parameters accept the unwrapped arguments, looking at public
 * methods first and then at those declared up the superclass chain, and converts each number to
 * its parameter's numeric type; fields are searched up the same chain, and any later setObject
 * clears the static mode.
 */
public class JavaObject extends AbsObjectWrapper<Object> {
	/** Set by InitializeStatic: members are looked up on this class, static ones only. */
	private boolean isStatic;

	/** Wraps the class named className: RunMethod and GetField then use its static members. */
	public JavaObject InitializeStatic(String className) throws ClassNotFoundException {
		setObject(loadClass(className));
		isStatic = true;
		return this;
	}

	@Override
	public void setObject(Object o) {
		super.setObject(o);
		isStatic = false;
	}

	private static Class<?> loadClass(String name) throws ClassNotFoundException {
		try {
			return Class.forName(name, true, JavaObject.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null)
				throw e;
			return Class.forName(name, true, cl);
		}
	}

	private static Object[] unwrapAll(Object[] params) {
		if (params == null)
			return new Object[0];
		Object[] a = new Object[params.length];
		for (int i = 0; i < params.length; i++)
			a[i] = params[i] instanceof AbsObjectWrapper ? ((AbsObjectWrapper<?>) params[i]).getObjectOrNull() : params[i];
		return a;
	}

	private static Class<?> boxed(Class<?> t) {
		if (!t.isPrimitive())
			return t;
		if (t == int.class)
			return Integer.class;
		if (t == long.class)
			return Long.class;
		if (t == double.class)
			return Double.class;
		if (t == float.class)
			return Float.class;
		if (t == boolean.class)
			return Boolean.class;
		if (t == char.class)
			return Character.class;
		if (t == short.class)
			return Short.class;
		if (t == byte.class)
			return Byte.class;
		return Void.class;
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			Object a = args[i];
			if (a == null) {
				if (types[i].isPrimitive())
					return false;
				continue;
			}
			Class<?> b = boxed(types[i]);
			if (b.isInstance(a))
				continue;
			if (Number.class.isAssignableFrom(b) && a instanceof Number)
				continue;
			return false;
		}
		return true;
	}

	private static Object[] convert(Class<?>[] types, Object[] args) {
		Object[] out = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			Class<?> b = boxed(types[i]);
			if (a instanceof Number && !b.isInstance(a)) {
				Number n = (Number) a;
				if (b == Integer.class)
					a = n.intValue();
				else if (b == Long.class)
					a = n.longValue();
				else if (b == Double.class)
					a = n.doubleValue();
				else if (b == Float.class)
					a = n.floatValue();
				else if (b == Short.class)
					a = n.shortValue();
				else if (b == Byte.class)
					a = n.byteValue();
			}
			out[i] = a;
		}
		return out;
	}

	/** Runs the method named name (public or not, declared or inherited) that fits params. */
	public Object RunMethod(String name, Object[] params) throws Exception {
		Object target = getObject();
		Class<?> c = isStatic ? (Class<?>) target : target.getClass();
		Object[] args = unwrapAll(params);
		ArrayList<Method> candidates = new ArrayList<Method>();
		for (Method m : c.getMethods())
			if (m.getName().equals(name))
				candidates.add(m);
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Method m : k.getDeclaredMethods())
				if (m.getName().equals(name))
					candidates.add(m);
		for (Method m : candidates) {
			if (isStatic && !Modifier.isStatic(m.getModifiers()))
				continue;
			if (!fits(m.getParameterTypes(), args))
				continue;
			m.setAccessible(true);
			try {
				return m.invoke(isStatic ? null : target, convert(m.getParameterTypes(), args));
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof Exception)
					throw (Exception) cause;
				throw e;
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name + " with " + args.length + " parameter(s)");
	}

	/** The value of the field named name (a static field after InitializeStatic). */
	public Object GetField(String name) throws Exception {
		Field f = findField(name);
		return f.get(isStatic ? null : getObject());
	}

	private Field findField(String name) throws NoSuchFieldException {
		Object target = getObject();
		Class<?> c = isStatic ? (Class<?>) target : target.getClass();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + name);
	}
}
