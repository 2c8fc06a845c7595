/*
 * Static helpers for arrays, lists and maps: null-or-empty tests, exact or case-insensitive
 * membership checks, filtering through an Editor callback, parsing numeric strings into int
 * arrays, and splitting ints into runs of consecutive values. The string overloads of
 * splitArraySequence parse with strArrayToIntArray and then delegate to the int[] version.
 */
package com.draronex.diagnostic.framework;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ArrayUtil
{
    /**
     * Keeps each original element for which editor.edit returns non-null and discards the edited
     * value, so the editor acts as a predicate.
     */
    public static <T> T[] filter(T[] ts, Editor<T> editor) {
        ArrayList<T> newArray = new ArrayList<T>();
        for (T t: ts) {
            T newV = editor.edit(t);
            if (newV != null) {
                newArray.add(t);
            }
        }

        // copyOf cuts ts to the kept count, giving toArray an array of the same runtime component
        // type to fill instead of an Object[].
        return newArray.toArray(Arrays.copyOf(ts, newArray.size()));
    }

    public static <T> boolean isNullOrEmpty(T[] ts) {
        return ts == null || ts.length == 0;
    }

    public static <K, T> boolean isNullOrEmpty(Map<K, T> collection) {
        return collection == null || collection.size() == 0;
    }

    public static <T> boolean isNullOrEmpty(List<T> collection) {
        return collection == null || collection.size() == 0;
    }

    public static <T> boolean isNullOrEmpty(Collection<T> collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * Counts every match through a stream rather than stopping at the first one; a null or empty
     * array gives false.
     */
    public static boolean contains(int[] ts, int val) {
        return ts != null && ts.length != 0 && Arrays.stream(ts).filter((v) -> {
            return v == val;
        }).count() > 0L;
    }

    /**
     * An empty or null val returns false even if the array holds an empty string; equals is called
     * on each element, so elements must be non-null.
     */
    public static boolean contains(String[] ts, String val) {
        if(!isNullOrEmpty(ts)) {
            if(TextUtils.isEmpty(val)) {
                return false;
            }

            for(int i = 0; i < ts.length; i++) {
                if(ts[i].equals(val)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean containsIgnoreCase(String[] ts, String val) {
        if(!isNullOrEmpty(ts)) {
            if(TextUtils.isEmpty(val)) {
                return false;
            }

            for(int i = 0; i < ts.length; i++) {
                if(ts[i].equalsIgnoreCase(val)) {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Unlike the array versions, val is not checked for emptiness, so an empty string is found
     * when the list holds one; items must be non-null.
     */
    public static boolean contains(List<String> ts, String val) {
        if(!isNullOrEmpty(ts)) {
            for(String item : ts)
            {
                if(item.equals(val))
                    return true;
            }
        }

        return false;
    }
    public static boolean containsIgnoreCase(List<String> ts, String val) {
        if(!isNullOrEmpty(ts)) {
            for(String item : ts)
            {
                if(item.equalsIgnoreCase(val))
                    return true;
            }
        }

        return false;
    }
    public static boolean contains(List<Integer> collection, int val) {
        if(!isNullOrEmpty(collection))
        {
            for(int item : collection)
            {
                if(item == val)
                    return true;
            }
        }

         return false;
    }


    public static interface Editor<T> {
        T edit(T value);
    }

    public static List<int[]> splitArraySequence(List<String> array) {
        int[] values = strArrayToIntArray(array);
        return splitArraySequence(values);
    }
    /**
     * 将int数组按照中间断开 并且递增的位置性截取出数组
     */
    public static List<int[]>  splitArraySequence(int[] array) {
        // Sorts the caller's array in place. Example: [5,1,2,3,7,8] becomes [1,2,3,5,7,8] and
        // splits into [1,2,3], [5], [7,8]; a duplicate also splits, so [1,1,2] gives [1] and
        // [1,2].
        Arrays.sort(array);

        ArrayList<int[]> result = new ArrayList<>();

        int start = 0;//起始位置下标
        for (int i = 1; i < array.length; i++) {
            //当前值不是头值+1的关系 判定为发现起始位置为start，结束位置为end的数组片段
            if (array[i] != array[i-1]+1) {
                int end = i;//结束位置下标，按到后面的数组是exclusive,故到前一个数组
                result.add(Arrays.copyOfRange(array, start, end));
                start = i;//新的分段起始下标为当前下标值
            }
        }
        // The loop never closes the last run, so it is added here; an empty input therefore yields
        // a list holding one empty array.
        result.add(Arrays.copyOfRange(array, start, array.length));

        return result;
    }

    public static List<int[]>  splitArraySequence(String[] array) {
        int[] values = strArrayToIntArray(array);
        return splitArraySequence(values);
    }

    /**
     * Null or empty input gives an empty array; a non-numeric string makes parseInt throw
     * NumberFormatException.
     */
    public static int[] strArrayToIntArray(String[] str_array)
    {
        if(isNullOrEmpty(str_array))
        {
            return new int[0];
        }

       return Arrays.stream(str_array).mapToInt(Integer::parseInt).toArray();
    }

    public static int[] strArrayToIntArray(List<String> str_array)
    {
        if(isNullOrEmpty(str_array))
        {
            return new int[0];
        }
        return str_array.stream().mapToInt(Integer::parseInt).toArray();
    }

    /**
     * Array.newInstance creates an array whose runtime component type is classT, so the unchecked
     * cast to T[] holds; elements are copied by index.
     */
    public  static  <T> T[] toArray(List<T> list,Class<T> classT){

        Object[] objs = (Object[])Array.newInstance(classT,list.size());
        for (int i = 0, n = list.size(); i < n; i++){
            objs[i] = list.get(i);
        }
        return (T[])objs;
    }

}
