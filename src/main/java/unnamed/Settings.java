package unnamed;

import java.util.Hashtable;

/**
 * In-memory key/value table shared by the game and the UI: device details ("var*"), values
 * handed to UI events ("ui_parameter", "qmTarget*"), shared sprites and options such as "block"
 * and "httpproxy". Unset keys read as 0 or "".
 */
public class Settings {

    public static Hashtable values = new Hashtable();

    /** Stores value under key; a null value removes the key. */
    public static void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static void put(String key, int value) {
        values.put(key, new Integer(value));
    }

    public static void putString(String key, String value) {
        put(key, value);
    }

    public static void putBytes(String key, byte[] value) {
        put(key, value);
    }

    /** The stored object, or null. */
    public static Object get(String key) {
        return values.get(key);
    }

    /**
     * An int stored as Integer (or as a String of digits); 0 when unset or not a number.
     */
    public static int getInt(String key) {
        Object value = values.get(key);
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /** The stored value as text; "" when unset. */
    public static String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : value.toString();
    }

    /** The stored byte array, or null. */
    public static byte[] getBytes(String key) {
        Object value = values.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }
}
