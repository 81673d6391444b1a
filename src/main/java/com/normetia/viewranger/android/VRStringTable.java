/*
 * Serves strings by numeric id from a VRStringTable installed with setStringTable, keeping each
 * loaded string in a fixed 102-slot cache.
 */
package com.normetia.viewranger.android;

/**
 * Class for loading and caching string table.
 */
public abstract class VRStringTable {
    private static String[] cache = new String[102];
    private static VRStringTable sStringTable = null;

    public static void setStringTable(VRStringTable i_stringTable) {
        sStringTable = i_stringTable;
    }

    public static String getString(int i_resId) {
        try {
            // Ids of 102 or more, or no installed table, give the empty string; a negative id
            // throws inside the try and also gives "".
            if (sStringTable == null || (i_resId >= cache.length)) {
                return "";
            }
            // A null from the loader is not cached, so that id is loaded again on the next call.
            if (cache[i_resId] == null)
                cache[i_resId] = sStringTable.loadStringFromFramework(i_resId);
            return cache[i_resId];
        } catch (Exception e) {
            return "";
        }
    }

    public static String loadResourceString(int i_resId) {
        // Uncached; null when no table is installed.
        String result = null;
        if (sStringTable != null)
            result = sStringTable.loadResourceFromFramework(i_resId);
        return result;
    }

    /**
     * Must load and return string.
     *
     * @param resID id to load.
     * @return loaded string.
     */
    protected abstract String loadStringFromFramework(int resID);

    protected abstract String loadResourceFromFramework(int resID);
}
