/*
 * Reads and deletes per-profile chat settings while keeping every IN list at 1,000 ids or fewer.
 * Each default method splits its ids into chunks of at most 1,000, calls the deprecated
 * single-query method once per chunk, and merges the results in memory.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatSettings
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface ChatSettingsRepository : JpaRepository<DbChatSettings, DbChatProfileId> {
    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIdAndChatIds(profileId, chatIds)"))
    fun findByProfileIdAndChatIdIn(profileId: String, chatIds: Iterable<UUID>): List<DbChatSettings>

    /**
     * Runs one query per 1,000 chat ids, so 2,500 ids give three queries. No ids give no query and
     * an empty map. If two rows share a chat id, the later one wins.
     */
    fun findByProfileIdAndChatIds(profileId: String, chatIds: Iterable<UUID>): Map<UUID, DbChatSettings> =
        chatIds.chunked(1_000)
            .flatMap { findByProfileIdAndChatIdIn(profileId, it) }
            .associateBy { it.chatId }

    /**
     * Has no chunked wrapper. The OR returns the profile's rows updated after the instant, plus
     * the rows for the listed chats whatever their update time.
     */
    @Deprecated("Only call if the number of chatIds does not exceed 1000")
    @Query(
        """
        SELECT cs
        FROM DbChatSettings cs
        WHERE cs.profileId = :profileId
        AND (cs.updatedAt > :updatedAt OR cs.chatId IN :chatIds)
        """,
    )
    fun findByProfileIdAndUpdatedAtGreaterThanOrChatIdIn(
        profileId: String,
        updatedAt: Instant,
        chatIds: Iterable<UUID>,
    ): List<DbChatSettings>

    /**
     * Chunks both lists and queries every pair of chunks, so 2,500 chats and 1,500 profiles give 3
     * × 2 = 6 queries. The result stays a plain list, not keyed.
     */
    fun findByProfileIdsAndChatIds(profileIds: Iterable<String>, chatIds: Iterable<UUID>): List<DbChatSettings> =
        chatIds.chunked(1_000).flatMap { chatIds ->
            profileIds.chunked(1_000).flatMap { findByProfileIdsAndChatIdsIn(it, chatIds) }
        }

    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIdsAndChatIds(profileIds, chatIds)"))
    @Query(
        """
        SELECT cs
        FROM DbChatSettings cs
        WHERE cs.profileId in :profileIds
        AND cs.chatId IN :chatIds
        """,
    )
    fun findByProfileIdsAndChatIdsIn(profileIds: Iterable<String>, chatIds: Iterable<UUID>): List<DbChatSettings>

    @Deprecated("Use chunked version.", ReplaceWith("findByChatIdAndProfileIds(chatId, profileIds)"))
    fun findByChatIdAndProfileIdIn(chatId: UUID, profileIds: Iterable<String>): List<DbChatSettings>

    fun findByChatIdAndProfileIds(chatId: UUID, profileIds: Iterable<String>): Map<String, DbChatSettings> =
        profileIds.chunked(1_000)
            .flatMap { findByChatIdAndProfileIdIn(chatId, it) }
            .associateBy { it.profileId }

    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        // 2,001 chat ids give three delete calls, one per chunk.
        chatIds.chunked(1000).forEach { deleteByChatIdIn(it) }
    }
}
