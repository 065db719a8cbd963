/*
 * Maps a row of the ChatMessageAttachment table, tied many-to-one to its DbChatMessage through the
 * message_id column, and converts it into the business ChatMessageAttachment. The conversion wraps
 * the raw UUIDs in typed ids and takes the author from the parent message rather than storing it
 * on the attachment.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.util.UUID

/**
 * The database model for [ChatMessageAttachment].
 */
@Entity
@Table(name = "ChatMessageAttachment")
data class DbChatMessageAttachment(
    @Id
    var id: UUID,
    @ManyToOne
    @JoinColumn(name = "message_id")
    var chatMessage: DbChatMessage,
    var documentId: UUID,
    var documentVersionId: UUID,
    var mimeType: String,
    var fileName: String,
    var fileSize: Long,
    val height: Int?,
    val width: Int?,
) : DbAuditModel() {

    /**
     * Prints only the id, such as "Attachment:" followed by the UUID, instead of the data-class
     * default that would list every field including the linked chat message.
     */
    override fun toString(): String {
        return "Attachment:$id"
    }

    /**
     * The conversion sits in the companion as an extension, so callers import
     * DbChatMessageAttachment.Companion.toChatMessageAttachment; it throws IllegalStateException
     * when createdAt or updatedAt is still null.
     */
    companion object {
        /**
         * Converts the database chat message attachment to a [ChatMessageAttachment].
         *
         * @receiver the database chat message attachment.
         * @return the chat message attachment.
         */
        fun DbChatMessageAttachment.toChatMessageAttachment(): ChatMessageAttachment =
            ChatMessageAttachment(
                id = ChatMessageAttachmentId(id),
                chatMessage = ChatMessageId(chatMessage.id),
                author = ProfileId.fromCanonicalId(chatMessage.author),
                documentId = DriveDocumentId(documentId),
                documentVersionId = DriveDocumentVersionId(documentVersionId),
                mimeType = mimeType,
                fileName = fileName,
                fileSize = fileSize,
                height = height,
                width = width,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )
    }
}
