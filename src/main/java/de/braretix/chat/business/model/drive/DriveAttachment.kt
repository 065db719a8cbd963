/*
 * Describes a drive document attached to a chat message, with its version, metadata and optional
 * image size, and maps it to a persistence attachment row.
 */
package de.braretix.chat.business.model.drive

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toDbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import java.util.UUID

data class DriveAttachment(
    val id: UUID,
    val name: String,
    val contentType: String,
    val driveDocumentId: DriveDocumentId,
    val driveDocumentVersionId: DriveDocumentVersionId,
    val size: Long,
    val height: Int?,
    val width: Int?
) {
    companion object {
        /**
         * Each call makes a new random row id instead of reusing id, converts the owning message
         * with toDbChatMessage and passes values by position, so their order must match the
         * DbChatMessageAttachment constructor.
         */
        fun DriveAttachment.toDbChatMessageAttachment(chatMessage: ChatMessage) = DbChatMessageAttachment(
            UUID.randomUUID(),
            chatMessage.toDbChatMessage(),
            this.driveDocumentId.value,
            this.driveDocumentVersionId.value,
            this.contentType,
            this.name,
            this.size,
            this.height,
            this.width
        )
    }
}
