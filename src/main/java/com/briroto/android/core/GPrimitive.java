package com.briroto.android.core;

import java.util.Enumeration;

/**
 * A JSON-like value: an array, an object (string keys), a double, a long, a bool, a string or
 * null. Keyed members act on objects and indexed or appending members act on arrays; on a value
 * of another kind they do nothing and the getters return null, 0 or false.
 */
public interface GPrimitive extends GComparable
{
    /**
     * The kind of the value: 1 array, 2 object, 4 double, 8 long, 16 bool, 32 string, 64 null.
     */
    int type();
    /**
     * Kinds are distinct bits, so type() & (1 | 2) is nonzero for either container.
     */
    boolean isArray();
    boolean isObject();
    boolean isDouble();
    boolean isLong();
    boolean isBool();
    boolean isString();
    boolean isNull();

    /**
     * The number of elements of an array or keys of an object; 0 for any other kind.
     */
    int size();

    //  Plain values.
    boolean getBool();
    double getDouble();
    long getLong();
    String getString();

    /**
     * Each setter turns the value into the setter's kind, dropping any array or object content.
     */
    void set(boolean value);
    void set(double value);
    void set(long value);
    void set(String value);
    /**
     * setArray and setObject leave an empty container: size() is 0 until members are added.
     */
    void setArray();
    void setObject();
    void setNull();

    //  Objects.
    boolean hasKey(String key);
    Enumeration<String> getKeys();
    GPrimitive get(String key);
    boolean getBool(String key);
    double getDouble(String key);
    long getLong(String key);
    String getString(String key);
    void put(String key, GPrimitive value);
    void put(String key, boolean value);
    void put(String key, long value);
    void put(String key, double value);
    void put(String key, String value);
    void putNull(String key);
    void remove(String key);

    //  Arrays.
    GArray<GPrimitive> getArray();
    GPrimitive get(int index);
    boolean getBool(int index);
    double getDouble(int index);
    long getLong(int index);
    String getString(int index);

    /**
     * The put(value) forms append to an array.
     */
    void put(GPrimitive value);
    /**
     * On an array each form adds at index size(): [a] becomes [a, v].
     */
    void put(boolean value);
    void put(long value);
    void put(double value);
    void put(String value);

    /**
     * The put(index, value) forms replace an existing element; they never grow the array.
     */
    void put(int index, GPrimitive value);
    /**
     * On [a, b, c], put(1, x) gives [a, x, c], while put(3, x) adds no fourth element.
     */
    void put(int index, boolean value);
    void put(int index, long value);
    void put(int index, double value);
    void put(int index, String value);
    void putNull(int index);

    /**
     * Inserting at index == size() appends.
     */
    void insert(int index, GPrimitive value);
    void remove(int index);

    /**
     * Removes the first element equal to value.
     */
    void remove(GPrimitive value);

    /**
     * Merges update into this value. Without override the update must have the same shape as
     * this value, and false is returned when it does not.
     */
    boolean merge(GPrimitive update, boolean override);

    /**
     * A deep copy.
     */
    GPrimitive clone();
}
