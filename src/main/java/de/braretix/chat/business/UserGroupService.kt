package de.braretix.chat.business

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.event.UserGroupMembersChangedEvent
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.UserGroupMemberRepository
import de.braretix.chat.persistence.UserGroupRepository
import de.braretix.chat.persistence.model.DbUserGroup.Companion.toDbUserGroup
import de.braretix.chat.persistence.model.DbUserGroup.Companion.toUserGroup
import de.braretix.chat.persistence.model.DbUserGroupMember
import de.braretix.chat.persistence.model.DbUserGroupMemberId
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.mapToSet
import java.util.concurrent.ConcurrentHashMap
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class UserGroupService(
    private val userGroupRepository: UserGroupRepository,
    private val userGroupMemberRepository: UserGroupMemberRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
) {
    private val loadUserGroupIdsByProfileIds = UserGroupIdsByProfileIdsLoader(userGroupMemberRepository)

    /** Replaced (not cleared in place) on membership changes, so that a load running meanwhile cannot refill it. */
    @Volatile
    private var userGroupIdsByProfileId = ConcurrentHashMap<ProfileId, Set<UserGroupId>>()

    fun findByIds(ids: Set<UserGroupId>): Map<UserGroupId, UserGroup> =
        userGroupRepository.findByIds(ids.map { it.toCanonicalId() })
            .map { it.toUserGroup() }
            .associateBy { it.id }

    fun getUserGroupIdsByProfileId(profileId: ProfileId): Set<UserGroupId> {
        val cache = userGroupIdsByProfileId
        return cache[profileId] ?: loadUserGroupIdsByProfileIds(setOf(profileId.toCanonicalId()))[profileId.toCanonicalId()]
            .orEmpty()
            .mapToSet { UserGroupId.fromCanonicalId(it) }
            .also { cache[profileId] = it }
    }

    /** The members of each of the user groups (an empty set for a group without members). */
    fun getMembers(userGroupIds: Set<UserGroupId>): Map<UserGroupId, Set<ProfileId>> {
        val members = userGroupMemberRepository.findUserGroupMembersByGroupIds(userGroupIds.map { it.toCanonicalId() })
        return userGroupIds.associateWith { userGroupId ->
            members[userGroupId.toCanonicalId()].orEmpty().mapToSet { ProfileId.fromCanonicalId(it.profileId) }
        }
    }

    /** Creates or updates the user group; its creation date stays. */
    @Transactional
    fun save(userGroup: UserGroup): UserGroup {
        val existing = userGroupRepository.findById(userGroup.id.toCanonicalId()).orElse(null)
        return userGroupRepository.save(
            userGroup.toDbUserGroup().apply { createdAt = existing?.createdAt ?: userGroup.createdAt }
        ).toUserGroup()
    }

    /** Deletes the user group and its memberships. */
    @Transactional
    fun delete(userGroupId: UserGroupId) {
        setMembers(userGroupId, emptySet())
        userGroupRepository.deleteById(userGroupId.toCanonicalId())
    }

    /**
     * Replaces the members of the user group; on a change clears the profile -> user groups cache and publishes
     * [UserGroupMembersChangedEvent] after commit.
     */
    @Transactional
    fun setMembers(userGroupId: UserGroupId, profileIds: Set<ProfileId>) {
        val currentProfileIds = getMembers(setOf(userGroupId)).getValue(userGroupId)
        val added = profileIds - currentProfileIds
        val removed = currentProfileIds - profileIds
        if (added.isEmpty() && removed.isEmpty()) {
            return
        }
        userGroupMemberRepository.deleteAllById(
            removed.map { DbUserGroupMemberId(userGroupId.toCanonicalId(), it.toCanonicalId()) }
        )
        userGroupMemberRepository.saveAll(added.map { DbUserGroupMember(userGroupId, it) })
        transactionUtils.afterCommit {
            userGroupIdsByProfileId = ConcurrentHashMap()
            applicationEventPublisher.publishEvent(UserGroupMembersChangedEvent(this, userGroupId, added, removed))
        }
    }
}
