/*
 * Spring Data access to chat participants. It finds chats by who takes part in them, finds
 * orphaned chats, and removes the participants of chats. Methods that take many chat ids wrap a
 * deprecated IN-list method, call it once per batch of at most 1,000 ids and concatenate the
 * results. Several queries leave out chats that have a DbChatDeletion row.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatParticipant
import de.braretix.chat.persistence.model.DbChatParticipantId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID
import de.braretix.chat.model.ChatType

@Repository
interface ChatParticipantRepository : JpaRepository<DbChatParticipant, DbChatParticipantId> {
    /**
     * Chats that have no participant left and were not synced since [syncDate].
     */
    @Query(
        """
        SELECT c.id
        FROM DbChat c
        WHERE c.syncDate < :syncDate
        AND NOT EXISTS (SELECT 1 FROM DbChatParticipant cp WHERE cp.chatId = c.id)
        """,
    )
    /**
     * A chat whose syncDate is null never matches, because comparing null with a value is not
     * true.
     */
    fun findOrphanedChatsWithSyncDateBefore(syncDate: Instant): Collection<UUID>

    @Modifying
    @Query("DELETE FROM DbChatParticipant cp WHERE cp.chatId IN :chatIds")
    fun deleteParticipantsByChatIdIn(chatIds: Iterable<UUID>)

    /**
     * Runs one bulk JPQL delete per batch, which bypasses the persistence context; deleteByChatIds
     * below removes the same rows through a derived delete.
     */
    fun deleteParticipantFromDeletedChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1_000).forEach { deleteParticipantsByChatIdIn(it) }
    }

    /**
     * This is a derived delete: Spring Data loads the matching participants and removes each
     * entity, so it needs a transaction.
     */
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1_000).forEach { deleteByChatIdIn(it) }
    }

    fun findByChatId(chatId: UUID): List<DbChatParticipant>

    @Deprecated("Use chunked version.", ReplaceWith("findByChatIds(chatIds)"))
    fun findByChatIdIn(chatIds: Iterable<UUID>): List<DbChatParticipant>

    /**
     * The results of all batches are concatenated without removing duplicates, so an id that
     * appears in two batches returns its participants twice.
     */
    fun findByChatIds(chatIds: Iterable<UUID>): List<DbChatParticipant> =
        chatIds.chunked(1_000).flatMap { findByChatIdIn(it) }

    @Deprecated("Use chunked version.", ReplaceWith("findByChatIdsAndParticipantIds(chatIds, participantIds)"))
    fun findByChatIdInAndParticipantIdIn(chatIds: Iterable<UUID>, participantIds: Collection<String>): List<DbChatParticipant>

    /**
     * Only chatIds is split into batches; the full participantIds collection goes into every call.
     */
    fun findByChatIdsAndParticipantIds(chatIds: Iterable<UUID>, participantIds: Collection<String>): List<DbChatParticipant> =
        chatIds.chunked(1_000).flatMap { findByChatIdInAndParticipantIdIn(it, participantIds) }

    /**
     * Ids of the chats, not marked for deletion, in which one of [participantIds] takes part.
     */
    @Query(
        """
        SELECT DISTINCT cp.chatId FROM DbChatParticipant cp
        WHERE cp.participantId IN :participantIds
        AND NOT EXISTS (SELECT 1 FROM DbChatDeletion d WHERE d.chatId = cp.chatId)
        """,
    )
    fun findNotDeletedChatIdsByParticipantIds(participantIds: Collection<String>): List<UUID>

    @Query(
        """
        SELECT cp.chatId FROM DbChatParticipant cp, DbChat c
        WHERE c.id = cp.chatId AND c.type = :type AND cp.participantId = :participantId
        """,
    )
    /**
     * Unlike the neighbouring queries, this one also returns chats marked for deletion, and it has
     * no DISTINCT.
     */
    fun findChatIdsByParticipantIdAndType(participantId: String, type: ChatType): List<UUID>

    /**
     * Ids of the chats of [type], not marked for deletion, in which both participants take part.
     */
    @Query(
        """
        SELECT cp1.chatId FROM DbChatParticipant cp1, DbChatParticipant cp2, DbChat c
        WHERE cp1.chatId = cp2.chatId AND c.id = cp1.chatId AND c.type = :type
        AND cp1.participantId = :participantId1 AND cp2.participantId = :participantId2
        AND NOT EXISTS (SELECT 1 FROM DbChatDeletion d WHERE d.chatId = c.id)
        ORDER BY c.createdAt
        """,
    )
    /**
     * cp1 and cp2 may be the same row, so two equal ids match every non-deleted chat of that type
     * that has this participant. Results come oldest chat first.
     */
    fun findNotDeletedChatIdsByParticipantIdsAndType(participantId1: String, participantId2: String, type: ChatType): List<UUID>
}
