/*
 * User-group ids wrap a UUID and act both as chat participants and permission roles; TYPE is
 * public so ParticipantId can dispatch on it.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role

import java.util.UUID

class UserGroupId(override val value: UUID) : UuidId(), ParticipantId, PermissionRole {

  override val type get() = TYPE

  override fun toPermissionItemId(): String = toCanonicalId()

  override fun toRole(): Role = Role.userGroupRole(value)

  companion object {
    const val TYPE = "USER_GROUP"

    fun fromCanonicalId(canonicalId: String): UserGroupId =
      UuidId.fromCanonicalId(canonicalId, ::UserGroupId)
  }
}
