// Stand-in for the maker's library de.braretix.permission.client (model.Role).
package de.braretix.permission.client.model

import java.util.UUID

data class Role(val name: String, val itemId: String) {
    override fun toString() = "$name@$itemId"

    companion object {
        fun itemRole(name: String, itemId: String) = Role(name, itemId)

        fun profileRole(profileId: Long) = Role("PROFILE", "PROFILE,$profileId")

        fun tenantRole(tenantId: UUID) = Role("TENANT", "TENANT,$tenantId")

        fun userGroupRole(userGroupId: UUID) = Role("USER_GROUP", "USER_GROUP,$userGroupId")
    }
}
