/*
 * Wraps a UUID as an Id of type DRIVE_DOCUMENT, buildable from a canonical string.
 */
package de.braretix.chat.model

import java.util.UUID

class DriveDocumentId(override val value: UUID) : UuidId() {
  override val type = "DRIVE_DOCUMENT"

  companion object {
    fun fromCanonicalId(canonicalId: String) = UuidId.fromCanonicalId(canonicalId, ::DriveDocumentId)
  }
}
