/*
 * Loads mail settings for many profiles by calling the deprecated IN query once per 1,000 profile
 * ids.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbMailSettings
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface MailSettingsRepository : JpaRepository<DbMailSettings, String> {
    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIds(profileIds)"))
    fun findAllByProfileIdIn(profileIds: Iterable<String>): List<DbMailSettings>

    /**
     * Keyed by profile id. Profiles without a row are absent, and an empty input runs no query.
     */
    fun findByProfileIds(profileIds: Iterable<String>): Map<String, DbMailSettings> =
        profileIds.chunked(1_000)
            .flatMap { findAllByProfileIdIn(it) }
            .associateBy { it.profileId }
}
