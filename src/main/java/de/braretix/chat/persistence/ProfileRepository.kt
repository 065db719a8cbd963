/*
 * Spring Data repository for profiles keyed by a string id, with a lookup that splits large id
 * sets into batches.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbProfile
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface ProfileRepository : JpaRepository<DbProfile, String> {
    /**
     * For example, 2,500 ids give three findAllById calls of 1,000, 1,000 and 500 ids, and their
     * results are concatenated.
     */
    fun findByIds(profileIds: Iterable<String>): List<DbProfile> =
        profileIds.chunked(1_000).flatMap { findAllById(it) }
}
