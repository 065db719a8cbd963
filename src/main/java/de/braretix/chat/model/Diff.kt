package de.braretix.chat.model

/**
 * Used to express differences between two versions of a collection e.g. database content vs file contents.
 * @param T the type of an element.
 * @property getId the function to get the Id of an element that identifies the same element on the left and right side
 * @property getContent the function that returns the data to be compared for changes, e.g. an element with its data modified.
 */
data class Diff<T : Any>(
  val from: Collection<T>,
  val to: Collection<T>,
  private val getId: T.() -> Any = { this },
  private val getContent: T.() -> Any = { this },
) {
  // associateBy keeps the last element for each id, so duplicates within one side collapse to a
  // single entry.
  private val fromMap by lazy { from.associateBy(getId) }
  private val toMap by lazy { to.associateBy(getId) }
  private val intersectionMap by lazy { toMap.filterKeys { fromMap.containsKey(it) } }
  val added by lazy { toMap.filterKeys { !fromMap.containsKey(it) }.values }
  val removed by lazy { fromMap.filterKeys { !toMap.containsKey(it) }.values }
  // Holds the "to" side versions of elements present on both sides.
  val modified by lazy { intersectionMap.mapNotNull { if (it.isModified()) it.value else null } }
  val unmodified by lazy { intersectionMap.mapNotNull { if (it.isModified()) null else it.value } }
  val hasChanges by lazy { added.isNotEmpty() || removed.isNotEmpty() || modified.isNotEmpty() }
  private fun Map.Entry<Any, T>.isModified(): Boolean {
    // The key comes from intersectionMap, so the lookup always finds the "from" element whose
    // content is compared.
    return getContent(value) != fromMap[key]?.let { getContent(it) }
  }

  companion object {
    fun <T : Any> noChanges(unchanged: Collection<T>) = Diff(unchanged, unchanged)
  }
}
