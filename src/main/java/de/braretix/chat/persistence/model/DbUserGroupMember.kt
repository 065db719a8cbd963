/*
 * Maps group memberships between the business model and a JPA entity in the UserGroupMember table.
 * Its key is the pair of canonical group and profile id strings, described by the
 * DbUserGroupMemberId id class. The secondary constructors accept typed ids or a
 * UserGroupMemberId. The companion extension functions convert in both directions and copy the
 * audit timestamps.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.model.UserGroupMemberId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

@Entity
@Table(name = "UserGroupMember")
@IdClass(DbUserGroupMemberId::class)
data class DbUserGroupMember(@Id val groupId: String, @Id val profileId: String) :
    DbAuditModel() {
    constructor(
        groupId: UserGroupId,
        profileId: ProfileId,
    ) : this(
        groupId = groupId.toCanonicalId(),
        profileId = profileId.toCanonicalId(),
    )

    /**
     * Delegates to the typed constructor above, because UserGroupMemberId holds a UserGroupId and
     * a ProfileId (see toUserGroupMember), which that constructor turns into canonical strings.
     */
    constructor(id: UserGroupMemberId) : this(groupId = id.groupId, profileId = id.profileId)

    companion object {
        // Parses the stored strings back with fromCanonicalId, and throws IllegalStateException
        // when either timestamp is null.
        fun DbUserGroupMember.toUserGroupMember() =
            UserGroupMember(
                id =
                    UserGroupMemberId(
                        groupId = UserGroupId.fromCanonicalId(groupId),
                        profileId = ProfileId.fromCanonicalId(profileId),
                    ),
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )

        fun UserGroupMember.toDbUserGroupMember(): DbUserGroupMember {
            val userGroupMember = this
            // Timestamps go in through apply because the constructors do not take them.
            return DbUserGroupMember(id = userGroupMember.id).apply {
                createdAt = userGroupMember.createdAt
                updatedAt = userGroupMember.updatedAt
            }
        }
    }
}
