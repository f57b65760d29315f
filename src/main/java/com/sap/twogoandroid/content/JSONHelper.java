package com.sap.twogoandroid.content;

import android.util.JsonReader;
import android.util.JsonToken;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.model.AbstractModelPersistentObject;
import com.sap.twogoandroid.model.Model;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for runtime optimized JSON parsing.
 */
public class JSONHelper {
	/**
	 * Accepts a bare string as a one-element set or an array; entries for which C.getEnumValue
	 * returns null are dropped and duplicates collapse, e.g. ["A","A"] gives {A}. JSON null yields
	 * defaultValue itself.
	 */
	public static <T extends Enum<T>> HashSet<T> optJSONArray(JsonReader reader, Class<T> cls, HashSet<T> defaultValue) throws IOException {
		HashSet<T> result;
		if (readValue(reader)) {
			boolean singleValue = reader.peek() == JsonToken.STRING;
			result = new HashSet<T>();
			if (singleValue) {
				T value = C.getEnumValue(cls, reader);
				if (value != null) {
					result.add(value);
				}
			} else {
				reader.beginArray();
				while (reader.hasNext()) {
					T value = C.getEnumValue(cls, reader);
					if (value != null) {
						result.add(value);
					}
				}
				reader.endArray();
			}
		} else {
			result = defaultValue;
		}
		return result;
	}

	public static <T extends Serializable> ArrayList<T> getEmptyArrayList() {
		return new ArrayList<T>();
	}

	public static <T extends Serializable> HashSet<T> getEmptyHashSet() {
		return new HashSet<T>();
	}

	/**
	 * JSON null leaves destination unchanged; any value other than an array or null makes
	 * beginArray throw.
	 */
	public static void optJSONArrayFillStrings(JsonReader reader, Collection<String> destination) throws IOException {
		if (readValue(reader)) {
			reader.beginArray();
			while (reader.hasNext()) {
				destination.add(reader.nextString());
			}
			reader.endArray();
		}
	}

	public static void optJSONArrayFillLongs(JsonReader reader, Collection<Long> destination) throws IOException {
		if (readValue(reader)) {
			reader.beginArray();
			while (reader.hasNext()) {
				destination.add(reader.nextLong());
			}
			reader.endArray();
		}
	}

	/**
	 * Fills the passed list with the contents or contained array elements in the JSON input stream.
	 *
	 * @param reader   The JsonReader which is positioned to the given object or to the given object before the given object member.
	 * @param model   The Model for runtime parsing of sub objects.
	 * @param cls   The type of the sub object.
	 * @param target   The deserialization target for all contained sub objects.
	 */
	public static <T> void optJSONArrayFill(JsonReader reader, Model model, Class<T> cls, Collection<T> target) throws IOException {
		try {
			// cls must declare its own static parse(JsonReader, Model); getDeclaredMethod does not
			// look at superclasses, and invoke is called without a receiver.
			Method parse = cls.getDeclaredMethod("parse", JsonReader.class, Model.class);
			if (readValue(reader)) {
				// A single object is accepted as a one-element list, so both "x":{...} and
				// "x":[{...}] fill target.
				boolean singleValue = reader.peek() == JsonToken.BEGIN_OBJECT;
				if (singleValue) {
					target.add((T) parse.invoke(null, reader, model));
				} else {
					reader.beginArray();
					while (reader.hasNext()) {
						target.add((T) parse.invoke(null, reader, model));
					}
					reader.endArray();
				}
			}
		} catch (InvocationTargetException ii) {
			// The cause is unwrapped so an IOException raised inside parse reaches the caller
			// unchanged; any other cause is wrapped in a RuntimeException.
			Throwable e = ii.getCause();
			Logger.e(JSONHelper.class, "Error while filling collection with array entries of class " + cls.getName() + " " + reader.toString(), e);
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			Logger.e(JSONHelper.class, "Error while filling collection with array entries of class " + cls.getName() + " " + reader.toString(), e);
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Consumes a JSON null and returns false; any other token stays in place for the caller to
	 * read.
	 */
	public static boolean readValue(JsonReader reader) throws IOException {
		JsonToken token = reader.peek();
		if (token == JsonToken.NULL) {
			reader.skipValue();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Deserializes an array of transient objects out of the passed JSON object or returns the default value.
	 *
	 * @param reader   The JsonReader which is positioned to the given object or to the given object before the given object member.
	 * @param model   The Model for runtime parsing of sub objects.
	 * @param cls   The type of the sub objects.
	 */
	public static <T> ArrayList<T> optJSONArray(JsonReader reader, Model model, Class<T> cls, ArrayList<T> defaultValue) throws IOException {
		ArrayList<T> result;
		try {
			Method parse = cls.getDeclaredMethod("parse", JsonReader.class, Model.class);
			// An empty array gives a new empty list; only JSON null gives defaultValue.
			if (readValue(reader)) {
				boolean singleValue = reader.peek() == JsonToken.BEGIN_OBJECT;
				result = new ArrayList<T>();
				if (singleValue) {
					result.add((T) parse.invoke(null, reader, model));
				} else {
					reader.beginArray();
					while (reader.hasNext()) {
						result.add((T) parse.invoke(null, reader, model));
					}
					reader.endArray();
				}
			} else {
				result = defaultValue;
			}
		} catch (InvocationTargetException ii) {
			Throwable e = ii.getCause();
			Logger.e(JSONHelper.class, "Error while parsing array of class " + cls.getName() + " " + reader.toString(), e);
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			Logger.e(JSONHelper.class, "Error while parsing array of class " + cls.getName() + " " + reader.toString(), e);
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	/**
	 * Deserializes a AbstractModelPersistentObject out of the passed JSON object.
	 *
	 * @param reader   The JsonReader which is positioned to the given object or to the given object before the given object member.
	 * @param model   The Model for runtime parsing of sub objects.
	 * @param cls   The type of the sub object.
	 */
	public static <T extends AbstractModelPersistentObject> T optJSONObject(JsonReader reader, Model model, Class<T> cls, T defaultValue) throws IOException {
		try {
			Method parse = cls.getDeclaredMethod("parse", JsonReader.class, Model.class);
			if (readValue(reader)) {
				return (T) parse.invoke(null, reader, model);
			} else {
				return defaultValue;
			}
		} catch (InvocationTargetException ii) {
			Throwable e = ii.getCause();
			Logger.e(JSONHelper.class, "Error while parsing object of class " + cls.getName() + " " + reader.toString(), e);
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			Logger.e(JSONHelper.class, "Error while parsing object of class " + cls.getName() + " " + reader.toString(), e);
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	public static JSONArray getJSONArray(Object... params) {
		JSONArray result = new JSONArray();
		// Null elements become JSONObject.NULL so positions are kept; a null argument list gives
		// an empty array.
		if (params != null) {
			for (Object param : params) {
				if (param != null) {
					result.put(param);
				} else {
					result.put(JSONObject.NULL);
				}
			}
		}
		return result;
	}

	public static JSONArray getJSONArray(List<?> l) {
		JSONArray result = new JSONArray();
		if (l != null) {
			for (Object param : l) {
				if (param != null) {
					result.put(param);
				} else {
					result.put(JSONObject.NULL);
				}
			}
		}
		return result;
	}

	public static void putValue(JSONObject result, String name, Object value) throws JSONException {
		// A null value leaves the key out instead of writing JSON null.
		if (value != null) {
			result.put(name, getValue(value));
		}
	}

	public static Object getValue(Object value) {
		// Arrays are flattened recursively into one pipe-joined string, e.g. {A, 3, null} becomes
		// "A|3|null"; persistent objects are replaced by their id.
		if (value instanceof Object[]) {
			StringBuilder array = new StringBuilder();
			for (Object av : (Object[]) value) {
				if (array.length() > 0) {
					array.append("|");
				}
				array.append(getValue(av));
			}
			value = array.toString();
		} else if (value instanceof Calendar) {
			value = Model.formatDateTime(((Calendar) value).getTimeInMillis());
		} else if (value instanceof Date) {
			value = Model.formatDateTime(((Date) value).getTime());
		} else if (value instanceof Enum) {
			value = ((Enum) value).name();
		} else if (value instanceof AbstractModelPersistentObject) {
			value = ((AbstractModelPersistentObject) value).id;
		} else if (value instanceof Locale) {
			value = value.toString();
		}
		return value;
	}

	public static String optString(JsonReader reader, String defaultValue) throws IOException {
		if (readValue(reader)) {
			return reader.nextString();
		} else {
			return defaultValue;
		}
	}

	public static Long optLong(JsonReader reader, Long defaultValue) throws IOException {
		if (readValue(reader)) {
			// Also accepts a quoted number; a non-integral value throws.
			return reader.nextLong();
		} else {
			return defaultValue;
		}
	}

	public static Long optLong(JsonReader reader, long defaultValue) throws IOException {
		return optLong(reader, Long.valueOf(defaultValue));
	}

	public static Double optDouble(JsonReader reader, Double defaultValue) throws IOException {
		if (readValue(reader)) {
			return reader.nextDouble();
		} else {
			return defaultValue;
		}
	}

	public static Integer optInt(JsonReader reader, Integer defaultValue) throws IOException {
		if (readValue(reader)) {
			return reader.nextInt();
		} else {
			return defaultValue;
		}
	}

	public static Boolean optBoolean(JsonReader reader, Boolean defaultValue) throws IOException {
		if (readValue(reader)) {
			return reader.nextBoolean();
		} else {
			return defaultValue;
		}
	}
}
