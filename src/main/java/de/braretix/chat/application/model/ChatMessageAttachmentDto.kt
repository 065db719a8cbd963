/*
 * Outward copy of a ChatMessageAttachment, built through the toChatMessageAttachmentDto extension.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ProfileId
import java.time.Instant

/**
 * Height and width are nullable, as on the business model.
 */
data class ChatMessageAttachmentDto(
    val id: ChatMessageAttachmentId,
    val chatMessageId: ChatMessageId,
    val author: ProfileId,
    val documentId: DriveDocumentId,
    val documentVersionId: DriveDocumentVersionId,
    val mimeType: String,
    val fileName: String,
    val fileSize: Long,
    val height: Int?,
    val width: Int?,
    val createDate: Instant,
) {
    companion object {
        /**
         * Maps field by field: chatMessage becomes chatMessageId and createdAt becomes createDate.
         * The attachment's updatedAt is not carried over.
         */
        fun ChatMessageAttachment.toChatMessageAttachmentDto() = ChatMessageAttachmentDto(
            id = id,
            chatMessageId = chatMessage,
            author = author,
            documentId = documentId,
            documentVersionId = documentVersionId,
            mimeType = mimeType,
            fileName = fileName,
            fileSize = fileSize,
            height = height,
            width = width,
            createDate = createdAt,
        )
    }
}
