/*
 * Turns an object graph into indented text by recursion: null and simple values are printed
 * directly, arrays, collections and maps get a header with their size and then up to maxItems
 * elements, and any other object gets its class name followed by its instance fields. Each nested
 * line is indented two more spaces, and children are shown only while depth is below maxDepth. An
 * identity map shared by the whole call marks every non-simple object once visited, so cycles end
 * and each object is expanded at most once.
 */
package com.normetia.viewranger.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes the fields of an object as text, for crash and diagnostic reports: one line per field,
 * indented by depth, following object fields down to maxDepth levels.
 */
public class ObjectDumper {

    /**
     * @param object      the object to dump
     * @param maxDepth    how many levels of object fields to follow (0 shows only the object)
     * @param maxItems    at most this many elements of an array, collection or map are shown
     * @param ignoreNames names of fields to leave out, or null
     */
    public static String dump(Object object, int maxDepth, int maxItems, Collection<String> ignoreNames) {
        StringBuilder sb = new StringBuilder();
        // A new identity map per dump, so objects that are equal but distinct are each shown, and
        // marks from one dump never carry into another.
        dump(sb, object, 0, maxDepth, maxItems, ignoreNames, new IdentityHashMap<Object, Boolean>());
        return sb.toString();
    }

    private static void dump(StringBuilder sb, Object object, int depth, int maxDepth, int maxItems,
                             Collection<String> ignoreNames, IdentityHashMap<Object, Boolean> seen) {
        if (object == null) {
            sb.append("null");
            return;
        }
        Class<?> type = object.getClass();
        // Simple values are printed before the seen check and never recorded, so the same string
        // or number is shown in full wherever it appears.
        if (isSimple(type)) {
            sb.append(object);
            return;
        }
        if (seen.containsKey(object)) {
            sb.append(type.getSimpleName()).append(" (already shown)");
            return;
        }
        // Marked before its contents are visited: with a.next = b and b.next = a, b's next field
        // prints a's simple class name followed by (already shown). The mark stays, so an object
        // reached through a second field is also not expanded again.
        seen.put(object, Boolean.TRUE);
        if (type.isArray()) {
            int length = Array.getLength(object);
            sb.append(type.getComponentType().getSimpleName()).append('[').append(length).append(']');
            // With maxDepth 0, an int array of three elements prints only int[3].
            if (depth < maxDepth) {
                for (int i = 0; i < length && i < maxItems; i++) {
                    newLine(sb, depth + 1).append('[').append(i).append("] ");
                    dump(sb, Array.get(object, i), depth + 1, maxDepth, maxItems, ignoreNames, seen);
                }
            }
            return;
        }
        if (object instanceof Collection) {
            Collection<?> collection = (Collection<?>) object;
            sb.append(type.getSimpleName()).append(" size=").append(collection.size());
            if (depth < maxDepth) {
                int i = 0;
                for (Object item : collection) {
                    if (i >= maxItems) break;
                    newLine(sb, depth + 1).append('[').append(i++).append("] ");
                    dump(sb, item, depth + 1, maxDepth, maxItems, ignoreNames, seen);
                }
            }
            return;
        }
        if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) object;
            sb.append(type.getSimpleName()).append(" size=").append(map.size());
            if (depth < maxDepth) {
                int i = 0;
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // The post-increment in the test still lets exactly maxItems entries through,
                    // like the collection loop; keys are printed with their toString, not dumped.
                    if (i++ >= maxItems) break;
                    newLine(sb, depth + 1).append(entry.getKey()).append(" = ");
                    dump(sb, entry.getValue(), depth + 1, maxDepth, maxItems, ignoreNames, seen);
                }
            }
            return;
        }
        sb.append(type.getName());
        if (depth >= maxDepth) {
            return;
        }
        // Walks from the object's class up toward Object, stopping at the first android or
        // androidx class, so fields of that class and all its ancestors are left out.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().startsWith("android.") || c.getName().startsWith("androidx.")) {
                // framework internals say little about the app's state
                break;
            }
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                        || (ignoreNames != null && ignoreNames.contains(field.getName()))) {
                    continue;
                }
                newLine(sb, depth + 1).append(field.getName()).append(" = ");
                try {
                    field.setAccessible(true);
                    dump(sb, field.get(object), depth + 1, maxDepth, maxItems, ignoreNames, seen);
                } catch (Exception e) {
                    // A field that can't be read shows the exception's simple name in angle
                    // brackets, and the remaining fields are still listed.
                    sb.append("<").append(e.getClass().getSimpleName()).append(">");
                }
            }
        }
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type) || type == String.class
                || type == Boolean.class || type == Character.class || CharSequence.class.isAssignableFrom(type);
    }

    private static StringBuilder newLine(StringBuilder sb, int depth) {
        sb.append('\n');
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb;
    }
}
