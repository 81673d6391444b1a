package com.normetia.viewranger.utilsandroid;

import androidx.collection.SparseArrayCompat;

public class VRSparseArray<E> extends SparseArrayCompat<E> {
    /**
     * Returns the index of key if present, else the index of the next higher key, else -1. This
     * relies on SparseArrayCompat keeping keys sorted. With keys {10,20,30}, key 15 gives 1 and
     * key 35 gives -1.
     */
    public int nextIndexOfKey(int key) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        int i = 0;
        int j = size() - 1;

        while (i <= j) {
            // Shifts (i + j) because + binds tighter than >>>. The unsigned shift keeps the
            // midpoint non-negative even if the sum overflows.
            int k = i + j >>> 1;
            int m = keyAt(k);

            if (m < key) {
                i = k + 1;
            } else if (m <= key) {
                return k;
            } else {
                j = k - 1;
            }
        }

        // Not found: i points to the next higher key, j to the next lower one
        if (i >= 0 && i < n && keyAt(i) >= key) {
            return i;
        }
        if (j >= 0 && j < n && keyAt(j) >= key) {
            return j;
        }
        return -1;
    }

    /**
     * Mirror of nextIndexOfKey, falling back to the next lower key. With keys {10,20,30}, key 15
     * gives 0 and key 5 gives -1.
     */
    public int prevIndexOfKey(int key) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        int i = 0;
        int j = size() - 1;

        while (i <= j) {
            int k = i + j >>> 1;
            int m = keyAt(k);

            if (m < key) {
                i = k + 1;
            } else if (m <= key) {
                return k;
            } else {
                j = k - 1;
            }
        }

        // Not found: i points to the next higher key, j to the next lower one
        if (i >= 0 && i < n && keyAt(i) <= key) {
            return i;
        }
        if (j >= 0 && j < n && keyAt(j) <= key) {
            return j;
        }
        return -1;
    }

}
