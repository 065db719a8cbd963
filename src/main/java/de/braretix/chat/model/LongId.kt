package de.braretix.chat.model

/**
 * Provides the base type for all ids with a long value.
 */
@Suppress("UNCHECKED_CAST")
sealed class LongId : AnyId() {
  abstract override val value: Long

  companion object {
    /**
     * A non-numeric value makes toLong throw NumberFormatException before the type check.
     */
    fun <ID : LongId> fromCanonicalId(canonicalId: String, creator: (Long) -> ID) =
      Id.fromCanonicalId(canonicalId) { creator(it.toLong()) }
  }
}
