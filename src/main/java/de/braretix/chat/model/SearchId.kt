/*
 * Rebuilds a searchable chat or chat-message id from its canonical string, choosing the parser by
 * id type.
 */
package de.braretix.chat.model

import de.braretix.chat.model.Id.Companion.hasIdType

sealed interface SearchId : Id {

  companion object {

    /**
     * Types other than CHAT and CHAT_MESSAGE throw IllegalArgumentException.
     */
    fun fromCanonicalId(canonicalId: String): SearchId =
      when {
        canonicalId.hasIdType("CHAT") -> ChatId.fromCanonicalId(canonicalId)
        canonicalId.hasIdType("CHAT_MESSAGE") -> ChatMessageId.fromCanonicalId(canonicalId)
        else -> throw kotlin.IllegalArgumentException(
          "$canonicalId is neither a ChatId nor a ChatMessageId")
      }
  }
}
