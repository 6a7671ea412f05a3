// Stand-in for the B4A runtime class anywheresoftware.b4a.randomaccessfile.B4XSerializator, written
// from this project's callers. It converts objects to bytes and back in this stand-in's own format
// (not B4X's): null, String, numbers, Boolean, Character, byte[], arrays, java.util.List/Map (also
// inside the List/Map wrappers; read back as ArrayList/LinkedHashMap), and the project's types with
// public fields (such as com.syverel.rbox.rboxapp._trackdata), stored by class name and field names.
package anywheresoftware.b4a.randomaccessfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import anywheresoftware.b4a.AbsObjectWrapper;

public class B4XSerializator {
	private static final int MAGIC = 0x42345853; // "B4XS"
	private static final int VERSION = 1;

	private static final byte T_NULL = 0, T_STRING = 1, T_INT = 2, T_LONG = 3, T_DOUBLE = 4, T_FLOAT = 5,
			T_SHORT = 6, T_BYTE = 7, T_BOOLEAN = 8, T_CHAR = 9, T_BYTES = 10, T_LIST = 11, T_MAP = 12,
			T_ARRAY = 13, T_TYPE = 14;

	/** The bytes of o (see the format above). */
	public byte[] ConvertObjectToBytes(Object o) throws IOException {
		// The bytes are written uncompressed, unlike B4X's B4XSerializator, which compresses its
		// output, so data from one cannot be read by the other.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.writeInt(MAGIC);
		out.writeByte(VERSION);
		write(out, o, 0);
		out.flush();
		return bout.toByteArray();
	}

	/** The object that ConvertObjectToBytes turned into data. */
	public Object ConvertBytesToObject(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		if (in.readInt() != MAGIC)
			throw new IOException("Not serialized data");
		int v = in.readUnsignedByte();
		if (v != VERSION)
			throw new IOException("Unknown serialized data version " + v);
		return read(in);
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		int n = in.readInt();
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	private void write(DataOutputStream out, Object o, int depth) throws IOException {
		if (depth > 100)
			throw new IOException("Object graph too deep (cycle?)");
		if (o instanceof AbsObjectWrapper)
			o = ((AbsObjectWrapper<?>) o).getObjectOrNull();
		if (o == null) {
			out.writeByte(T_NULL);
		} else if (o instanceof String) {
			out.writeByte(T_STRING);
			writeString(out, (String) o);
		} else if (o instanceof Integer) {
			out.writeByte(T_INT);
			out.writeInt((Integer) o);
		} else if (o instanceof Long) {
			out.writeByte(T_LONG);
			out.writeLong((Long) o);
		} else if (o instanceof Double) {
			out.writeByte(T_DOUBLE);
			out.writeDouble((Double) o);
		} else if (o instanceof Float) {
			out.writeByte(T_FLOAT);
			out.writeFloat((Float) o);
		} else if (o instanceof Short) {
			out.writeByte(T_SHORT);
			out.writeShort((Short) o);
		} else if (o instanceof Byte) {
			out.writeByte(T_BYTE);
			out.writeByte((Byte) o);
		} else if (o instanceof Boolean) {
			out.writeByte(T_BOOLEAN);
			out.writeBoolean((Boolean) o);
		} else if (o instanceof Character) {
			out.writeByte(T_CHAR);
			out.writeChar((Character) o);
		} else if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			out.writeByte(T_BYTES);
			out.writeInt(b.length);
			out.write(b);
		} else if (o instanceof java.util.List) {
			java.util.List<?> l = (java.util.List<?>) o;
			out.writeByte(T_LIST);
			out.writeInt(l.size());
			for (Object item : l)
				write(out, item, depth + 1);
		} else if (o instanceof java.util.Map) {
			java.util.Map<?, ?> m = (java.util.Map<?, ?>) o;
			out.writeByte(T_MAP);
			out.writeInt(m.size());
			for (java.util.Map.Entry<?, ?> e : m.entrySet()) {
				write(out, e.getKey(), depth + 1);
				write(out, e.getValue(), depth + 1);
			}
		} else if (o.getClass().isArray()) {
			Class<?> ct = o.getClass().getComponentType();
			int n = Array.getLength(o);
			out.writeByte(T_ARRAY);
			writeString(out, ct.getName());
			out.writeInt(n);
			for (int i = 0; i < n; i++)
				write(out, Array.get(o, i), depth + 1);
		} else {
			Field[] fields = typeFields(o.getClass());
			if (fields.length == 0)
				throw new IOException("Cannot serialize object of type " + o.getClass().getName());
			out.writeByte(T_TYPE);
			writeString(out, o.getClass().getName());
			out.writeInt(fields.length);
			for (Field f : fields) {
				writeString(out, f.getName());
				try {
					write(out, f.get(o), depth + 1);
				} catch (IllegalAccessException e) {
					throw new IOException(e);
				}
			}
		}
	}

	/** The public instance fields of a type (its B4X "Type" fields). */
	private static Field[] typeFields(Class<?> c) {
		ArrayList<Field> l = new ArrayList<Field>();
		for (Field f : c.getFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
				continue;
			l.add(f);
		}
		return l.toArray(new Field[0]);
	}

	private Class<?> classFor(String name) throws IOException {
		if (name.equals("int"))
			return int.class;
		if (name.equals("long"))
			return long.class;
		if (name.equals("double"))
			return double.class;
		if (name.equals("float"))
			return float.class;
		if (name.equals("short"))
			return short.class;
		if (name.equals("byte"))
			return byte.class;
		if (name.equals("boolean"))
			return boolean.class;
		if (name.equals("char"))
			return char.class;
		try {
			return Class.forName(name, true, B4XSerializator.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null) {
				try {
					return Class.forName(name, true, cl);
				} catch (ClassNotFoundException e2) {
					// reported below
				}
			}
			throw new IOException("Unknown type " + name, e);
		}
	}

	private Object read(DataInputStream in) throws IOException {
		int t = in.readUnsignedByte();
		switch (t) {
		case T_NULL:
			return null;
		case T_STRING:
			return readString(in);
		case T_INT:
			return in.readInt();
		case T_LONG:
			return in.readLong();
		case T_DOUBLE:
			return in.readDouble();
		case T_FLOAT:
			return in.readFloat();
		case T_SHORT:
			return in.readShort();
		case T_BYTE:
			return in.readByte();
		case T_BOOLEAN:
			return in.readBoolean();
		case T_CHAR:
			return in.readChar();
		case T_BYTES: {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		}
		case T_LIST: {
			int n = in.readInt();
			ArrayList<Object> l = new ArrayList<Object>(Math.min(n, 1024));
			for (int i = 0; i < n; i++)
				l.add(read(in));
			return l;
		}
		case T_MAP: {
			int n = in.readInt();
			LinkedHashMap<Object, Object> m = new LinkedHashMap<Object, Object>();
			for (int i = 0; i < n; i++) {
				Object k = read(in);
				m.put(k, read(in));
			}
			return m;
		}
		case T_ARRAY: {
			Class<?> ct = classFor(readString(in));
			int n = in.readInt();
			Object a = Array.newInstance(ct, n);
			for (int i = 0; i < n; i++)
				Array.set(a, i, convert(ct, read(in)));
			return a;
		}
		case T_TYPE: {
			Class<?> c = classFor(readString(in));
			Object o;
			try {
				java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
				k.setAccessible(true);
				o = k.newInstance();
			} catch (Exception e) {
				throw new IOException("Cannot create " + c.getName(), e);
			}
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String name = readString(in);
				Object v = read(in);
				Field f;
				try {
					f = c.getField(name);
				} catch (NoSuchFieldException e) {
					continue; // a field the type no longer has
				}
				try {
					f.set(o, convert(f.getType(), v));
				} catch (IllegalAccessException e) {
					throw new IOException(e);
				}
			}
			return o;
		}
		default:
			throw new IOException("Corrupt serialized data (tag " + t + ")");
		}
	}

	/** Converts a read value to a field or array component type. */
	@SuppressWarnings("unchecked")
	private static Object convert(Class<?> type, Object v) throws IOException {
		if (type.isPrimitive()) {
			if (v == null) {
				if (type == boolean.class)
					return false;
				if (type == char.class)
					return (char) 0;
				v = 0;
			}
			if (type == boolean.class || type == char.class)
				return v;
			Number n = (Number) v;
			if (type == int.class)
				return n.intValue();
			if (type == long.class)
				return n.longValue();
			if (type == double.class)
				return n.doubleValue();
			if (type == float.class)
				return n.floatValue();
			if (type == short.class)
				return n.shortValue();
			if (type == byte.class)
				return n.byteValue();
			return v;
		}
		if (v == null || type.isInstance(v))
			return v;
		if (AbsObjectWrapper.class.isAssignableFrom(type)) {
			try {
				AbsObjectWrapper<Object> w = (AbsObjectWrapper<Object>) type.getDeclaredConstructor().newInstance();
				w.setObject(v);
				return w;
			} catch (Exception e) {
				throw new IOException("Cannot create " + type.getName(), e);
			}
		}
		return v;
	}
}
