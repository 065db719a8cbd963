/*
 * Loads and deletes mobile push tokens by profile, chunking profile ids at 1,000 per query.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbMobilePushToken
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface MobilePushTokenRepository : JpaRepository<DbMobilePushToken, DbMobilePushToken.Id> {
    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIds(profileIds)"))
    fun findAllByProfileIdIn(profileIds: Iterable<String>): List<DbMobilePushToken>

    /**
     * Groups rather than associates, so each profile maps to all its tokens. Profiles with no
     * tokens have no entry.
     */
    fun findByProfileIds(profileIds: Iterable<String>): Map<String, List<DbMobilePushToken>> =
        profileIds.chunked(1_000)
            .flatMap { findAllByProfileIdIn(it) }
            .groupBy { it.profileId }

    fun deleteByProfileId(profileId: String)
}
