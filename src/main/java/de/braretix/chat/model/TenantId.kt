/*
 * Tenant ids wrap a UUID, are typed TENANT and serve as a permission role; parsing converts the
 * UUID text through UuidId.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role

import java.util.UUID

class TenantId(override val value: UUID) : UuidId(), PermissionRole {
  override val type get() = "TENANT"

  override fun toPermissionItemId(): String = toCanonicalId()

  override fun toRole(): Role = Role.tenantRole(value)

  companion object {
    fun fromCanonicalId(canonicalId: String): TenantId =
      UuidId.fromCanonicalId(canonicalId, ::TenantId)
  }
}
