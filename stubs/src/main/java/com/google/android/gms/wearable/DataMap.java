// Stand-in for com.google.android.gms.wearable.DataMap (play-services-wearable, Wear data layer):
// a map of typed values that travels as a data item's bytes (toByteArray / fromByteArray).
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {

    /**
     * Only these five value types can be stored, unlike the public DataMap, which also holds
     * floats, byte arrays, string and other arrays, assets, nested DataMaps and lists; this stub
     * has no put or get for those.
     */
    private static final byte STRING = 1, DOUBLE = 2, BOOLEAN = 3, INT = 4, LONG = 5;

    private final Map<String, Object> mMap = new LinkedHashMap<>();

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte type = in.readByte();
                Object value;
                if (type == STRING) {
                    value = in.readBoolean() ? in.readUTF() : null;
                } else if (type == DOUBLE) {
                    value = in.readDouble();
                } else if (type == BOOLEAN) {
                    value = in.readBoolean();
                } else if (type == INT) {
                    value = in.readInt();
                } else if (type == LONG) {
                    value = in.readLong();
                } else {
                    throw new IllegalArgumentException("Unable to convert data");
                }
                map.mMap.put(key, value);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to convert data", e);
        }
        return map;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mMap.size());
            for (Map.Entry<String, Object> entry : mMap.entrySet()) {
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                if (value == null || value instanceof String) {
                    out.writeByte(STRING);
                    out.writeBoolean(value != null);
                    if (value != null) out.writeUTF((String) value);
                } else if (value instanceof Double) {
                    out.writeByte(DOUBLE);
                    out.writeDouble((Double) value);
                } else if (value instanceof Boolean) {
                    out.writeByte(BOOLEAN);
                    out.writeBoolean((Boolean) value);
                } else if (value instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt((Integer) value);
                } else {
                    out.writeByte(LONG);
                    out.writeLong((Long) value);
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public Object get(String key) {
        return mMap.get(key);
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = mMap.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void putDouble(String key, double value) {
        mMap.put(key, value);
    }

    /**
     * Unlike the public DataMap, there is no overload that takes a default; a missing or
     * non-Double value always gives 0.0.
     */
    public double getDouble(String key) {
        Object value = mMap.get(key);
        return value instanceof Double ? (Double) value : 0.0;
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public int getInt(String key) {
        Object value = mMap.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * This stub has no getLong, unlike the public DataMap, so a stored long can be read back only
     * through get.
     */
    public void putLong(String key, long value) {
        mMap.put(key, value);
    }
}
