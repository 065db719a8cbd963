/*
 * A user group of one tenant, with its name and the isAllTenantUsersGroup flag.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.time.Instant

data class UserGroup(
    val id: UserGroupId,
    val name: String,
    val tenantId: TenantId,
    val isAllTenantUsersGroup: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
)
