/*
 * Wraps a UUID as an Id of type DRIVE_DOCUMENT_VERSION, buildable from a canonical string.
 */
package de.braretix.chat.model

import java.util.UUID

class DriveDocumentVersionId(override val value: UUID) : UuidId() {
  override val type = "DRIVE_DOCUMENT_VERSION"

  companion object {
    fun fromCanonicalId(canonicalId: String) = UuidId.fromCanonicalId(canonicalId, ::DriveDocumentVersionId)
  }
}
