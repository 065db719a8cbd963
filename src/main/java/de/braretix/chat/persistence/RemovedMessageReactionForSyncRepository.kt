/*
 * Holds removed-reaction records with an update time. It returns the ids of records changed after
 * an instant that belong to chats of given participants, and deletes records older than a cutoff.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbReactionId
import de.braretix.chat.persistence.model.DbRemovedMessageReactionForSync
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import java.time.Instant

interface RemovedMessageReactionForSyncRepository :
    JpaRepository<DbRemovedMessageReactionForSync, DbReactionId> {
    /**
     * Returns the number of rows deleted.
     */
    fun deleteByUpdatedAtLessThan(updatedAt: Instant): Long

    @Deprecated("Use chunked version.", ReplaceWith("findByUpdatedAtGreaterThanAndParticipantIds(participantIds, updatedAt)"))
    @Query(
        """
        SELECT new de.braretix.chat.persistence.model.DbReactionId(r.messageId, r.profileId)
        FROM DbRemovedMessageReactionForSync r
        WHERE r.updatedAt > :updatedAt
        AND EXISTS (
            SELECT 1
            FROM DbChatMessage m
            JOIN DbChatParticipant cp ON cp.chatId = m.chatId
            WHERE m.id = r.messageId
            AND cp.participantId IN :participantIds
        )
        """,
    )
    /**
     * Builds a DbReactionId from message id and profile id for each record newer than the instant.
     * A record qualifies only if its message's chat has at least one of the participants.
     */
    fun findByUpdatedAtGreaterThanAndParticipantIdsIn(participantIds: Iterable<String>, updatedAt: Instant): List<DbReactionId>

    /**
     * Concatenates per-chunk results without removing repeats. A record whose chat has
     * participants in two chunks therefore appears twice.
     */
    fun findByUpdatedAtGreaterThanAndParticipantIds(participantIds: Iterable<String>, updatedAt: Instant): List<DbReactionId> =
        participantIds.chunked(1_000)
            .flatMap { findByUpdatedAtGreaterThanAndParticipantIdsIn(it, updatedAt) }
}
