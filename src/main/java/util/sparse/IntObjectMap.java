/*
 * Stores int keys and their values in two parallel arrays, where only the first size slots are in
 * use. put and getOrDefault read a negative result from StringCodec.binarySearch as the bitwise
 * complement of the insertion point. StringCodec.idealSize picks the array length both at creation
 * and when a full map grows.
 */
package util.sparse;

import widget.StringCodec;

/**
 * IntObjectMap — dynamic int[] + Object[] sparse map.
 * Keys are kept sorted and looked up by binary search; a slot holding DELETED
 * may be reused by a later put.
 */
public final class IntObjectMap<E> implements Cloneable {

    /**
     * Matched by identity, and getOrDefault treats a slot holding it as absent.
     */
    public static final Object DELETED = new Object();

    public int[] keys;
    public Object[] values;
    public int size;

    public IntObjectMap() {
        int initCap = StringCodec.idealSize(10);
        this.keys = new int[initCap];
        this.values = new Object[initCap];
    }

    public final int size() { return size; }
    @SuppressWarnings("unchecked")
    public final E valueAt(int index) { return (E) values[index]; }

    public final void put(int key, E value) {
        int i = StringCodec.binarySearch(keys, size, key);
        if (i >= 0) { values[i] = value; }
        else {
            int insertIdx = ~i;
            // For example, with keys [2, 5, 9] where 5 is DELETED, put(4) finds insertion point 1
            // and overwrites that slot with 4, so nothing is shifted.
            if (insertIdx < size && values[insertIdx] == DELETED) {
                keys[insertIdx] = key; values[insertIdx] = value; return;
            }
            if (size >= keys.length) {
                int newSize = StringCodec.idealSize(size + 1);
                int[] nk = new int[newSize]; Object[] nv = new Object[newSize];
                System.arraycopy(keys, 0, nk, 0, keys.length);
                System.arraycopy(values, 0, nv, 0, values.length);
                keys = nk; values = nv;
            }
            // For example, with keys [1, 3, 7], put(5) finds insertion point 2 and a tail of 1, so
            // 7 moves to index 3 before 5 is written at 2.
            int tail = size - insertIdx;
            if (tail != 0) {
                System.arraycopy(keys, insertIdx, keys, insertIdx + 1, tail);
                System.arraycopy(values, insertIdx, values, insertIdx + 1, size - insertIdx);
            }
            keys[insertIdx] = key; values[insertIdx] = value; size++;
        }
    }

    /** Append — O(1) when key beyond last. */
    public final void append(int key, E value) {
        // Writing at the end keeps the keys sorted only when the new key is above the current last
        // one, so smaller or equal keys go through put.
        if (size == 0 || key > keys[size - 1]) {
            if (size >= keys.length) {
                int newSize = StringCodec.idealSize(size + 1);
                int[] nk = new int[newSize]; Object[] nv = new Object[newSize];
                System.arraycopy(keys, 0, nk, 0, keys.length);
                System.arraycopy(values, 0, nv, 0, values.length);
                keys = nk; values = nv;
            }
            keys[size] = key; values[size] = value; size++;
        } else { put(key, value); }
    }

    @SuppressWarnings("unchecked")
    public final IntObjectMap<E> clone() {
        try {
            IntObjectMap<E> clone = (IntObjectMap<E>) super.clone();
            // Copying both arrays keeps puts on the clone from changing this map, but the stored
            // values themselves are shared.
            clone.keys = keys.clone(); clone.values = values.clone(); return clone;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @SuppressWarnings("unchecked")
    public final E getOrDefault(int key, E valueIfKeyNotFound) {
        int i = StringCodec.binarySearch(keys, size, key);
        if (i < 0 || values[i] == DELETED) { return valueIfKeyNotFound; }
        return (E) values[i];
    }

    public final String toString() {
        if (size() <= 0) { return "{}"; }
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) { buffer.append(", "); }
            buffer.append(keys[i]); buffer.append('=');
            Object value = valueAt(i);
            // A map that contains itself prints a marker instead of recursing without end.
            if (value != this) { buffer.append(value); }
            else { buffer.append("(this Map)"); }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
