package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbUserGroupMember
import de.braretix.chat.persistence.model.DbUserGroupMemberId
import de.braretix.chat.util.mapToSet
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

/**
 * Persists the relation between individual users and user groups
 */
@Repository
interface UserGroupMemberRepository : JpaRepository<DbUserGroupMember, DbUserGroupMemberId> {

    /**
     * Do not use this function directly. Use [findUserGroupIdByProfileIds] instead.
     *
     * Retrieve all [profileId: userGroup] relations according to an array of
     * profileIds ("in" operator used)
     *
     * @return list of the matching user group members
     */
    @Deprecated("Do not use this function directly. Use {@link #findUserGroupIdByProfileIds(profileIds)} instead.")
    fun findByProfileIdIn(profileIds: Set<String>): List<DbUserGroupMember>

    /**
     * Retrieve all [profileId: userGroup] relations according to an array of profileIds.
     *
     * Chunked subsets of at most 1000 ids are passed to [UserGroupMemberRepository.findByProfileIdIn].
     *
     * @return Map[profileId: userGroupIds]
     */
    fun findUserGroupIdByProfileIds(profileIds: Set<String>): Map<String, Set<String>> {
        // Each query gets at most 1000 ids, keeping the IN list bounded: 2500 ids run three
        // queries of 1000, 1000 and 500. Profiles without any group are absent from the map, and
        // an empty set runs no query.
        return profileIds.chunked(1000)
            .flatMap { findByProfileIdIn(it.toSet()) }
            .groupBy { it.profileId }
            .mapValues { (_, members) -> members.mapToSet(DbUserGroupMember::groupId) }
    }

    /**
     * Do not use this function directly. Use [findUserGroupMembersByGroupIds] instead.
     */
    @Deprecated("Do not use this function directly. Use {@link #findUserGroupMembersByGroupIds(userGroupIds)} instead.")
    fun findByGroupIdIn(userGroupIds: Set<String>): List<DbUserGroupMember>

    /**
     * Retrieve all [profileId: userGroup] relations according to an array of userGroupIds.
     *
     * Chunked subsets of at most 1000 ids are passed to [UserGroupMemberRepository.findByGroupIdIn].
     *
     * @return Map[userGroupId: userGroupMember]
     */
    fun findUserGroupMembersByGroupIds(userGroupIds: Iterable<String>): Map<String, Set<DbUserGroupMember>> {
        // Same chunking as above. Groups without members do not appear as keys in the result, so
        // callers must treat a missing key as an empty group.
        return userGroupIds.chunked(1000)
            .flatMap { findByGroupIdIn(it.toSet()) }
            .groupBy { it.groupId }
            .mapValues { it.value.toSet() }
    }

    /**
     * Utility function to get the checksum of all user groups and their related user members.
     *
     * @return MD5 compiled checksum of the concatenated usergroup memberships
     */
    @Query(
        """
        SELECT MD5(ARRAY_TO_STRING(ARRAY_AGG(membership),',')) AS checksum FROM (
            SELECT group_id || '@' || profile_id as membership 
            FROM user_group_member ORDER BY membership
        ) AS members
        """, nativeQuery = true
    )
    /**
     * ORDER BY fixes the concatenation order, so the checksum only changes when memberships
     * change. It is null when the table is empty.
     */
    fun getUserGroupMembershipChecksum(): String?
}
