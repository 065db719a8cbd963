/*
 * Profile ids wrap a Long, use their canonical id as permission item id and their bare number as
 * JWT subject.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role

class ProfileId(
  override val value: Long,
) : LongId(), ParticipantId, PermissionRole {
  override val type get() = TYPE

  override fun toPermissionItemId(): String = toCanonicalId()

  override fun toRole(): Role = Role.profileRole(value)

  fun toJwtSubject(): String = value.toString()

  companion object {
    // A single shared instance holding value -1.
    val DELETED_USER = ProfileId(-1)

    const val TYPE = "PROFILE"

    fun fromCanonicalId(canonicalId: String): ProfileId = LongId.fromCanonicalId(canonicalId, ::ProfileId)
  }
}
