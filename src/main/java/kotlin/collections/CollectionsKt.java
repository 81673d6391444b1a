/*
 * Static methods that pass list creation, index-overflow signalling, collection size lookup and
 * single-element retrieval straight through to the separate collection helper classes.
 */
package kotlin.collections;

import java.util.List;

/**
 * Facade delegating to the collection helper classes.
 */
public final class CollectionsKt extends CollectionsKt___CollectionsKt {
	public static <T> List<T> listOf(T... elements) {
		return CollectionsKt__CollectionsKt.listOf(elements);
	}

	public static void throwIndexOverflow() {
		CollectionsKt__CollectionsKt.throwIndexOverflow();
		// Ends in an exception even if the helper returns normally, since throwing null raises a
		// NullPointerException.
		throw null;
	}

	public static <T> int collectionSizeOrDefault(Iterable<? extends T> iterable, int defaultValue) {
		return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, defaultValue);
	}

	public static <T> T single(Iterable<? extends T> iterable) {
		return CollectionsKt___CollectionsKt.single(iterable);
	}
}
