/*
 * Static string helpers that each forward their arguments unchanged to StringsKt__StringsKt or
 * StringsKt__StringsJVMKt and return that result. The class also extends StringsKt___StringsKt, so
 * that class's static members can be reached through StringsKt too.
 */
package kotlin.text;

public final class StringsKt extends StringsKt___StringsKt {
    /**
     * contains, substringAfterLast and trim go to StringsKt__StringsKt, while equals, replace and
     * startsWith go to StringsKt__StringsJVMKt.
     */
    public static boolean contains$default(CharSequence receiver, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt__StringsKt.contains$default(receiver, other, ignoreCase, mask, marker);
    }

    public static boolean equals$default(String receiver, String other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt__StringsJVMKt.equals$default(receiver, other, ignoreCase, mask, marker);
    }

    public static String replace(String receiver, String oldValue, String newValue, boolean ignoreCase) {
        return StringsKt__StringsJVMKt.replace(receiver, oldValue, newValue, ignoreCase);
    }

    /**
     * Unlike the replace above, which takes only explicit arguments, the $default forms also pass
     * mask and marker through untouched.
     */
    public static String replace$default(String receiver, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringsKt__StringsJVMKt.replace$default(receiver, oldValue, newValue, ignoreCase, mask, marker);
    }

    public static boolean startsWith$default(String receiver, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt__StringsJVMKt.startsWith$default(receiver, prefix, ignoreCase, mask, marker);
    }

    public static String substringAfterLast$default(String receiver, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return StringsKt__StringsKt.substringAfterLast$default(receiver, delimiter, missingDelimiterValue, mask, marker);
    }

    /**
     * Returns CharSequence because it forwards to the CharSequence overload.
     */
    public static CharSequence trim(CharSequence receiver) {
        return StringsKt__StringsKt.trim(receiver);
    }
}
