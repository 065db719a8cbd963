/*
 * Finds and purges records of profiles removed from chats: by profile and time, by chat and
 * profile, or by chat in chunks of 1,000.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbRemovedParticipantProfileForSync
import org.springframework.data.jpa.repository.JpaRepository
import java.time.Instant
import java.util.UUID

interface RemovedParticipantProfileForSyncRepository : JpaRepository<DbRemovedParticipantProfileForSync, UUID> {
    /**
     * Distinct collapses identical projection rows among removals created after the instant.
     */
    fun findDistinctByProfileIdAndCreatedAtGreaterThan(
        profileId: String,
        createdAt: Instant,
    ): List<DbRemovedParticipantProfileForSync.ChatIdProjection>

    /**
     * Returns how many rows were deleted.
     */
    fun deleteByCreatedAtLessThan(createdAt: Instant): Long

    fun findByChatIdAndProfileId(chatId: UUID, profileId: String): List<DbRemovedParticipantProfileForSync>

    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * 2,001 chat ids give three delete calls, one per chunk.
     */
    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1000).forEach { deleteByChatIdIn(it) }
    }
}
