/*
 * Base for UUID-valued ids; parsing hands the extracted text to UUID.fromString, which throws on
 * malformed input.
 */
package de.braretix.chat.model

import java.util.UUID

sealed class UuidId : AnyId() {
  abstract override val value: UUID

  companion object {

    fun <ID : UuidId> fromCanonicalId(
      canonicalId: String,
      creator: (UUID) -> ID,
    ): ID = Id.fromCanonicalId(canonicalId) { creator(UUID.fromString(it)) }
  }
}
