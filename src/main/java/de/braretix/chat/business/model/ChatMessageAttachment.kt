/*
 * Business model of a file attached to a message and stored as a drive document version, with its
 * rendering as message text.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class ChatMessageAttachment(
    val id: ChatMessageAttachmentId,
    val chatMessage: ChatMessageId,
    val author: ProfileId,
    val documentId: DriveDocumentId,
    val documentVersionId: DriveDocumentVersionId,
    val mimeType: String,
    val fileName: String,
    val fileSize: Long,
    val height: Int?,
    val width: Int?,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    companion object {
        /**
         * With the prefix, an image/png named a.png gives "Image: a.png"; without it, only the
         * file name.
         */
        fun ChatMessageAttachment.toMessageText(addMimeTypePrefix: Boolean): String =
            if (addMimeTypePrefix) "${mimeTypePrefix(mimeType)}: $fileName" else fileName

        /**
         * Compares the part before the slash case-insensitively. Any other type, including one
         * without a slash such as "text", gives File.
         */
        private fun mimeTypePrefix(mimeType: String): String =
            when (mimeType.substringBefore('/').lowercase()) {
                "image" -> "Image"
                "video" -> "Video"
                "audio" -> "Audio"
                else -> "File"
            }
    }
}
