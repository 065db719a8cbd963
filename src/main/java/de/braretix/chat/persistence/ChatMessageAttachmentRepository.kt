/*
 * Attachment queries. A chat's attachments come page by page, newest first, either all together or
 * split by MIME type into images and other files. The document ids of many chats come at once as
 * projection rows.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessageAttachment
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface ChatMessageAttachmentRepository : JpaRepository<DbChatMessageAttachment, UUID> {
    fun deleteByChatMessageId(chatMessageId: UUID)

    /**
     * Ties on createdAt are broken by id, so page boundaries stay stable.
     */
    @Query("SELECT a FROM DbChatMessageAttachment a WHERE a.chatMessage.chatId = :chatId ORDER BY a.createdAt DESC, a.id")
    fun findByChatId(chatId: UUID, pageable: Pageable): Page<DbChatMessageAttachment>

    @Query(
        """
        SELECT a FROM DbChatMessageAttachment a
        WHERE a.chatMessage.chatId = :chatId AND a.mimeType LIKE 'image/%'
        ORDER BY a.createdAt DESC, a.id
        """,
    )
    fun findImagesByChatId(chatId: UUID, pageable: Pageable): Page<DbChatMessageAttachment>

    @Query(
        """
        SELECT a FROM DbChatMessageAttachment a
        WHERE a.chatMessage.chatId = :chatId AND a.mimeType NOT LIKE 'image/%'
        ORDER BY a.createdAt DESC, a.id
        """,
    )
    /**
     * Uses the same ordering as images; an attachment with a null mimeType matches neither LIKE
     * nor NOT LIKE and is absent from both.
     */
    fun findFilesByChatId(chatId: UUID, pageable: Pageable): Page<DbChatMessageAttachment>

    @Query(
        """
        SELECT m.chatId AS chatId, a.documentId AS documentId
        FROM DbChatMessageAttachment a JOIN a.chatMessage m
        WHERE m.chatId IN :chatIds
        """,
    )
    /**
     * Returns one row per attachment, so a document attached twice in a chat comes back twice;
     * callers that want each document once must deduplicate.
     */
    fun findDocumentIdsByChatIdIn(chatIds: Collection<UUID>): List<ChatDocumentId>

    interface ChatDocumentId {
        val chatId: UUID
        val documentId: UUID
    }
}
