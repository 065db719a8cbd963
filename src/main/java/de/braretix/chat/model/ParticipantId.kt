/*
 * Turns a canonical id string back into the matching participant id, choosing the parser by the
 * type that hasIdType detects.
 */
package de.braretix.chat.model

import de.braretix.chat.model.Id.Companion.hasIdType

sealed interface ParticipantId : Id, PermissionRole {

  companion object {

    /**
     * Only profile and user-group ids are accepted; any other type throws
     * IllegalArgumentException.
     */
    fun fromCanonicalId(canonicalId: String): ParticipantId =
      when {
        canonicalId.hasIdType(ProfileId.TYPE) -> ProfileId.fromCanonicalId(canonicalId)
        canonicalId.hasIdType(UserGroupId.TYPE) -> UserGroupId.fromCanonicalId(canonicalId)
        else -> throw kotlin.IllegalArgumentException(
          "$canonicalId is neither a ProfileId nor a UserGroupId")
      }
  }
}
