/*
 * Switches registered view hierarchies between releasing and restoring their images. Roots live in
 * a static WeakHashMap that starts each one as not saving, and an entry disappears once its view
 * is garbage collected. setHierarchyMemorySaving stores the new flag, walks the root's descendants
 * and then trims the tile cache. searchForSavingHierarchies climbs a view's ancestors to find
 * every enclosing root that is currently saving.
 */
package com.normetia.viewranger.ui.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.tiles.TilesMemoryCache;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class MemorySavingUtils {

    /**
     * Keys are root views, and values say whether that root is currently saving memory.
     */
    private static WeakHashMap<View, Boolean> sMemorySavingHierarchies = new WeakHashMap<>();

    public static void registerMemorySavingHierarchy(View rootView) {
        sMemorySavingHierarchies.put(rootView, false);
    }

    public static void setHierarchyMemorySaving(View rootView, boolean saveMemory) {
        // The flag is stored even for roots that were never registered. TilesMemoryCache.cleanup
        // runs after both kinds of switch.
        sMemorySavingHierarchies.put(rootView, saveMemory);

        if (saveMemory) {
            removeImagesFromUrlImageViews(rootView, rootView);
        } else {
            restoreImagesToUrlImageViews(rootView, rootView);
        }

        TilesMemoryCache.cleanup();
    }

    public static Set<View> searchForSavingHierarchies(View view) {
        HashSet<View> result = new HashSet<>();
        searchMemorySavingHierarchies(view, result);
        return result;
    }

    private static void searchMemorySavingHierarchies(View view, Set<View> result) {
        // Checking containsKey first keeps get from returning null, which would throw when
        // unboxed. Only roots flagged true are collected.
        if (sMemorySavingHierarchies.containsKey(view) && sMemorySavingHierarchies.get(view)) {
            result.add(view);
        }
        // Every View ancestor is visited, so nested saving roots are all found. The climb stops at
        // the first parent that is not a View.
        if (view.getParent() != null && view.getParent() instanceof View) {
            searchMemorySavingHierarchies((View) view.getParent(), result);
        }
    }

    private static void removeImagesFromUrlImageViews(View view, View rootView) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);

            // Each UrlImageView is told which root is saving. Each RecyclerView's pool is cleared,
            // dropping its held-back item views. Recursion then continues into every ViewGroup,
            // including a RecyclerView's attached children.
            if (child instanceof UrlImageView) {
                ((UrlImageView)child).saveMemory(rootView);
            } else if (child instanceof RecyclerView) {
                RecyclerView.RecycledViewPool viewPool = ((RecyclerView) child).getRecycledViewPool();
                if (viewPool != null) {
                    viewPool.clear();
                }
            }

            if (child instanceof ViewGroup) {
                removeImagesFromUrlImageViews(child, rootView);
            }
        }
    }

    private static void restoreImagesToUrlImageViews(View view, View rootView) {
        if (!(view instanceof ViewGroup)) {
            return;
        }

        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);

            // Restoring neither descends into a UrlImageView nor refills RecyclerView pools, so it
            // relies on each UrlImageView restoring its own image.
            if (child instanceof UrlImageView) {
                ((UrlImageView)child).restoreImage(rootView);
            } else if (child instanceof ViewGroup) {
                restoreImagesToUrlImageViews(child, rootView);
            }
        }
    }
}
