/*
 * Gives every Id a value and a type tag, and parses canonical "type,value" strings back into typed
 * Ids, rejecting any string whose prefix differs from the created Id's type.
 */
package de.braretix.chat.model

import de.braretix.search.shared.model.SearchableId
import java.io.Serializable

/**
 * Provides the base type for all Ids.
 */
sealed interface Id : Serializable {
  val value: Any
  val type: String

  fun toCanonicalId(): String

  fun toSearchableId(): SearchableId {
    return SearchableId(value.toString(), type)
  }

  companion object {
    fun String.hasIdType(type: String) = startsWith("$type,")

    /**
     * Throws IllegalArgumentException when the string does not split into exactly two parts on
     * commas or its prefix mismatches, e.g. "CHAT,7" passed with a DRIVE_DOCUMENT creator.
     */
    @Suppress("UNCHECKED_CAST")
    fun <ID : Id> fromCanonicalId(canonicalId: String, creator: (String) -> ID) =
      canonicalId.parseValue()?.let(creator).takeIf { it != null && canonicalId.hasIdType(it.type) }
        ?: throw IllegalArgumentException("Invalid canonical Id: $canonicalId")

    private fun String.parseValue(): String? = split(",").takeIf { it.size == 2 }?.get(1)

    fun SearchableId.toId(): Id =
      when (type) {
        "CHAT" -> ChatId.fromCanonicalIdOrUuid(value)
        else -> error("Unsupported Id type ${type}")
      }
  }
}
