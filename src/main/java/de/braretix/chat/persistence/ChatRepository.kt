/*
 * Spring Data access to chats. It looks chats up by id or by participant, leaves out chats that
 * have a DbChatDeletion row, streams the ids of the remaining chats, and clears last-message
 * references in batches of at most 1,000 ids.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChat
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.util.UUID
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import java.util.stream.Stream

@Repository
interface ChatRepository : JpaRepository<DbChat, UUID> {
    /**
     * A bulk update that needs a transaction; it keeps the chat rows themselves.
     */
    @Modifying
    @Query("UPDATE DbChat c SET c.lastMessageId = NULL WHERE c.id IN :chatIds")
    fun deleteLastMessageIdForChatIdIn(chatIds: Iterable<UUID>)

    fun deleteLastMessageIdForChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1_000).forEach { deleteLastMessageIdForChatIdIn(it) }
    }

    /**
     * The returned stream must be consumed inside a transaction and closed afterwards.
     */
    @Query("SELECT c.id FROM DbChat c WHERE NOT EXISTS (SELECT 1 FROM DbChatDeletion d WHERE d.chatId = c.id)")
    fun streamAllNotDeletedIds(): Stream<UUID>

    /**
     * The IN subquery returns each chat once, even when several participantIds belong to it.
     * countQuery repeats the same filter so that page totals match the content.
     */
    @Query(
        value = """
        SELECT c FROM DbChat c
        WHERE c.id IN (SELECT cp.chatId FROM DbChatParticipant cp WHERE cp.participantId IN :participantIds)
        AND NOT EXISTS (SELECT 1 FROM DbChatDeletion d WHERE d.chatId = c.id)
        """,
        countQuery = """
        SELECT COUNT(c) FROM DbChat c
        WHERE c.id IN (SELECT cp.chatId FROM DbChatParticipant cp WHERE cp.participantId IN :participantIds)
        AND NOT EXISTS (SELECT 1 FROM DbChatDeletion d WHERE d.chatId = c.id)
        """,
    )
    fun findNotDeletedByParticipantIds(participantIds: Collection<String>, pageable: Pageable): Page<DbChat>

    @Deprecated("Use chunked version.", ReplaceWith("findNotDeletedByIds(chatIds)"))
    @Query("SELECT c FROM DbChat c WHERE c.id IN :chatIds AND NOT EXISTS (SELECT 1 FROM DbChatDeletion d WHERE d.chatId = c.id)")
    fun findNotDeletedByIdIn(chatIds: Iterable<UUID>): List<DbChat>

    /**
     * Missing chats and chats marked for deletion are dropped, so the result can be shorter than
     * the input.
     */
    fun findNotDeletedByIds(chatIds: Iterable<UUID>): List<DbChat> =
        chatIds.chunked(1_000).flatMap { findNotDeletedByIdIn(it) }
}
