/*
 * Maps a value of type T to a value of type V, as used by Promise.convert.
 */
package org.osito.androidpromise.deferred;

public interface Converter <T, V> {
    V transform(T data);
}
