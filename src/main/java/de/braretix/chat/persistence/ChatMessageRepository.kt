/*
 * Spring Data access to chat messages. Derived and JPQL queries page through one chat's messages,
 * either by creation time or relative to a given message. Bulk JPQL deletes remove the messages of
 * a set of chats, together with their attachments and person mentions; deleteByChatIds drives
 * these deletes batch by batch, removing the dependent rows first.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessage
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

@Repository
interface ChatMessageRepository : JpaRepository<DbChatMessage, UUID> {
    @Modifying
    @Query("DELETE FROM DbChatMessageAttachment a WHERE a.chatMessage.id IN (SELECT m.id FROM DbChatMessage m WHERE m.chatId IN :chatIds)")
    fun deleteAttachmentsByChatIdIn(chatIds: Iterable<UUID>)

    @Modifying
    @Query("DELETE FROM DbPersonMention p WHERE p.id.messageId IN (SELECT m.id FROM DbChatMessage m WHERE m.chatId IN :chatIds)")
    fun deletePersonMentionsByChatIdIn(chatIds: Iterable<UUID>)

    @Modifying
    @Query("DELETE FROM DbChatMessage m WHERE m.chatId IN :chatIds")
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        // Each IN list holds at most 1,000 ids. For example, 2,500 ids make batches of 1,000,
        // 1,000 and 500, which means three rounds of three statements; an empty input issues no
        // statements.
        chatIds.chunked(1_000).forEach {
            // Attachments and mentions refer to messages, so they are deleted before the messages
            // of the same batch.
            deleteAttachmentsByChatIdIn(it)
            deletePersonMentionsByChatIdIn(it)
            deleteByChatIdIn(it)
        }
    }

    fun findByChatId(chatId: UUID, pageable: Pageable): Page<DbChatMessage>

    /**
     * The bound is strict; the LessThanEqual variant below also returns a message created exactly
     * at createdAt.
     */
    fun findByChatIdAndCreatedAtLessThan(chatId: UUID, createdAt: Instant, pageable: Pageable): Page<DbChatMessage>

    fun findByChatIdAndCreatedAtLessThanEqual(chatId: UUID, createdAt: Instant, pageable: Pageable): Page<DbChatMessage>

    fun findByChatIdAndCreatedAtGreaterThan(chatId: UUID, createdAt: Instant, pageable: Pageable): Page<DbChatMessage>

    fun findByChatIdAndCreatedAtGreaterThanEqual(chatId: UUID, createdAt: Instant, pageable: Pageable): Page<DbChatMessage>

    /** Messages before the message with [id] sent at [createdAt], in the order (createdAt, id). */
    @Query("SELECT m FROM DbChatMessage m WHERE m.chatId = :chatId AND (m.createdAt < :createdAt OR (m.createdAt = :createdAt AND m.id < :id))")
    fun findBeforeMessage(chatId: UUID, createdAt: Instant, id: UUID, pageable: Pageable): Page<DbChatMessage>

    /** Messages after the message with [id] sent at [createdAt], in the order (createdAt, id). */
    @Query("SELECT m FROM DbChatMessage m WHERE m.chatId = :chatId AND (m.createdAt > :createdAt OR (m.createdAt = :createdAt AND m.id > :id))")
    fun findAfterMessage(chatId: UUID, createdAt: Instant, id: UUID, pageable: Pageable): Page<DbChatMessage>

    /** Needs a surrounding transaction. */
    @Query("SELECT m.chatId AS chatId, m.id AS id FROM DbChatMessage m WHERE m.type = :type")
    fun streamIdsByType(type: DbChatMessage.Type): Stream<ChatMessageIds>

    /**
     * Projection filled from the chatId and id aliases in streamIdsByType.
     */
    interface ChatMessageIds {
        val chatId: UUID
        val id: UUID
    }
}
