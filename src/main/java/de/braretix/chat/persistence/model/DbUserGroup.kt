/*
 * Maps user groups between the business model and a JPA entity stored in the UserGroup table. The
 * entity keeps the group id as a canonical string and the tenant as a raw UUID. The two companion
 * extension functions convert in each direction, wrapping or unwrapping the typed ids, and copy
 * the audit timestamps held by the DbAuditModel base class.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "UserGroup")
data class DbUserGroup(
    @Id var id: String,
    var name: String,
    var tenantId: UUID,
    var isAllTenantUsersGroup: Boolean,
) : DbAuditModel() {
    companion object {
        /**
         * Throws IllegalStateException if either audit timestamp on the entity is still null.
         */
        fun DbUserGroup.toUserGroup() =
            UserGroup(
                id = UserGroupId.fromCanonicalId(id),
                name = name,
                tenantId = TenantId(tenantId),
                isAllTenantUsersGroup = isAllTenantUsersGroup,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )

        fun UserGroup.toDbUserGroup(): DbUserGroup {
            val userGroup = this
            return DbUserGroup(
                    id = userGroup.id.toCanonicalId(),
                    name = userGroup.name,
                    tenantId = userGroup.tenantId.value,
                    isAllTenantUsersGroup = userGroup.isAllTenantUsersGroup,
                )
                .apply {
                    // Timestamps are set after construction because they are base-class
                    // properties, not primary-constructor parameters.
                    createdAt = userGroup.createdAt
                    updatedAt = userGroup.updatedAt
                }
        }
    }
}
