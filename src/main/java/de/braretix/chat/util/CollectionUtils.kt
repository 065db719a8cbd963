/*
 * Extension helpers that collect iterables and maps into insertion-ordered sets, merge several
 * collections into one, reshape maps, and split or pair up elements. The set builders on iterables
 * presize their LinkedHashSet with defaultSize, and the map variants presize with the map's size.
 * toStream wraps any iterable as a sequential stream, and chunked builds on it by turning a
 * stream's iterator back into an iterable of fixed-size lists.
 */
package de.braretix.chat.util

import java.util.stream.Stream
import java.util.stream.StreamSupport

inline fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> {
    return mapTo(LinkedHashSet<R>(defaultSize), transform)
}

inline fun <T, R : Any> Iterable<T>.mapNotNullToSet(transform: (T) -> R?): Set<R> {
    return mapNotNullTo(LinkedHashSet<R>(defaultSize), transform)
}

inline fun <T, R> Iterable<T>.flatMapToSet(transform: (T) -> Iterable<R>): Set<R> {
    return flatMapTo(LinkedHashSet<R>(defaultSize), transform)
}

inline fun <K, V, R> Map<out K, V>.mapToSet(transform: (Map.Entry<K, V>) -> R): Set<R> {
    return mapTo(LinkedHashSet<R>(size), transform)
}

inline fun <K, V, R> Map<out K, V>.flatMapToSet(transform: (Map.Entry<K, V>) -> Iterable<R>): Set<R> {
    return flatMapTo(LinkedHashSet<R>(size), transform)
}

inline fun <reified R> Iterable<*>.filterIsInstanceToSet(): Set<R> {
    return filterIsInstanceTo(LinkedHashSet<R>(defaultSize))
}


inline fun <T> Iterable<T>.filterToSet(predicate: (T) -> Boolean): Set<T> {
    return filterTo(LinkedHashSet<T>(defaultSize), predicate)
}

/**
 * Lists are appended in argument order and duplicates are kept, so concat(listOf(1, 2), listOf(2))
 * gives [1, 2, 2].
 */
fun <T> concat(vararg lists: List<T>): List<T> {
    return lists.fold(mutableListOf(), { out, next ->
        out.addAll(next)
        out
    })
}

/**
 * Duplicates collapse into one element, which keeps the position of its first occurrence across
 * the argument sets.
 */
fun <T> concat(vararg sets: Set<T>): Set<T> {
    return sets.fold(mutableSetOf(), { out, next ->
        out.addAll(next)
        out
    })
}

/**
 * When keys repeat, putAll overwrites, so the value from the later map wins.
 */
fun <K, V> concat(vararg maps: Map<out K, V>): Map<K, V> {
    return maps.fold(mutableMapOf(), { out, next ->
        out.putAll(next)
        out
    })
}

fun <T> union(vararg sets: Set<T>): Set<T> {
    return sets.fold(mutableSetOf(), { destination, next ->
        destination.addAll(next)
        destination
    })
}

fun <T> Iterable<T>.toStream(): Stream<T> {
    return StreamSupport.stream(spliterator(), false)
}

/**
 * Each list holds up to size elements and only the last may be shorter: five elements with size 2
 * give [a, b], [c, d], [e]. The source iterator is pulled only as the returned stream is
 * traversed.
 */
fun <T> Stream<T>.chunked(size: Int): Stream<List<T>> {
    class ChunkedIterator(private val source: MutableIterator<T>, private val chunkSize: Int): MutableIterator<List<T>> {
        override fun hasNext(): Boolean {
            return source.hasNext()
        }

        override fun next(): List<T> {
            val result = ArrayList<T>(chunkSize)
            var i = 0
            while (i < chunkSize && source.hasNext()) {
                result.add(source.next())
                i++
            }
            return result
        }

        override fun remove() = source.remove()
    }

    val iterable = object : Iterable<List<T>> {
        override fun iterator(): Iterator<List<T>> {
            return ChunkedIterator(this@chunked.iterator(), size)
        }
    }
    return iterable.toStream()
}

fun <T> Map<*, Iterable<T>>.flattenValues(): List<T> {
    return values.flatten()
}

fun <T> Map<*, Iterable<T>>.flattenValuesToSet(): Set<T> {
    return buildSet<T> {
        values.forEach { addAll(it) }
    }
}

fun <K, V> Map<K, V>.mapKey(from: K, to: K): Map<K, V> {
    val copy = toMutableMap()
    if (copy.containsKey(from)) {
        // The value is read first, then the old key is removed, then the value is stored under to,
        // replacing any value already there. When from equals to, the entry is removed and put
        // back.
        copy[to] = copy.getValue(from).also { copy.remove(from) }
    }
    return copy
}

/**
 * A key that is absent and a key mapped to null are both skipped, and the result follows the order
 * of keys.
 */
fun <K, V : Any> Map<K, V?>.getNotNullValues(keys: Collection<K>): List<V> {
    return keys.mapNotNull { get(it) }
}

inline fun <K, V, R> Map<K, V>.mapValuesNotNull(transform: (Map.Entry<K, V>) -> R?): Map<K, R> {
    // Entries for which transform returns null are left out of the result.
    return mapNotNull { entry -> transform(entry)?.let { entry.key to it } }.associate { it }
}

fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> {
    return mapNotNull { entry -> entry.value?.let { entry.key to it } }.toMap()
}

/**
 * Elements that pass predicate go to the first list and the rest go to the second, each after
 * transform, in iteration order.
 */
inline fun <T, V> Iterable<T>.partition(predicate: (T) -> Boolean, transform: (T) -> V): Pair<List<V>, List<V>> {
    val first = ArrayList<V>()
    val second = ArrayList<V>()

    for (element in this) {
        val destination = if (predicate(element)) first else second
        destination.add(transform(element))
    }

    return first to second
}

/**
 * An element that is both a U and a V and passes predicate lands in both lists. An element that is
 * neither is dropped. predicate can run twice for one element.
 */
inline fun <reified U : T, reified V : T, T> Iterable<T>.partitionByType(predicate: (T) -> Boolean): Pair<List<U>, List<V>> {
    val first = ArrayList<U>()
    val second = ArrayList<V>()

    for (element in this) {
        if (element is U && predicate(element)) {
            first.add(element)
        }

        if (element is V && predicate(element)) {
            second.add(element)
        }
    }

    return first to second
}

/**
 * Entries whose key is not a T are dropped, and values are kept as they are.
 */
inline fun <reified T, V> Map<*, V>.filterKeysByType(): Map<T, V> {
    return buildMap<T, V> {
        this@filterKeysByType.forEach { (key, value) ->
            if (key is T) {
                put(key, value)
            }
        }
    }
}

fun <K, V : Any> MutableMap<K, V>.putNotNull(key: K, value: V?) {
    if (value != null) {
        put(key, value)
    }
}

inline fun <T, R, V> Iterable<T>.cartesianProduct(other: Iterable<R>, transform: (T, R) -> V): List<V> {
    // The output is ordered by this first, then by other: [1, 2] with [a, b] gives (1, a), (1, b),
    // (2, a), (2, b).
    return map { t -> other.map { r -> transform(t, r) } }.flatten()
}

// Initial capacity for a destination collection: the source size if known, otherwise 10.
@PublishedApi
internal val Iterable<*>.defaultSize: Int
    get() = if (this is Collection<*>) size else 10
