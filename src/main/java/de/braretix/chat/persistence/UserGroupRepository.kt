/*
 * Loads user groups by their string ids, in batches of at most 1,000.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbUserGroup
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface UserGroupRepository : JpaRepository<DbUserGroup, String> {
    fun findByIds(userGroupIds: Iterable<String>): List<DbUserGroup> =
        userGroupIds.chunked(1_000).flatMap { findAllById(it) }
}
