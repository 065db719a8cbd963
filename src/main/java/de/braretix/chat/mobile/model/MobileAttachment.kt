/*
 * Attachment as sent to mobile clients; toMobileAttachment copies each field of a
 * ChatMessageAttachment unchanged, with documentVersionId landing in versionId.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId

data class MobileAttachment(
    val id: ChatMessageAttachmentId,
    val documentId: DriveDocumentId,
    val versionId: DriveDocumentVersionId,
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
    val height: Int?,
    val width: Int?,
) {
    companion object {
        /**
         * Declared inside the companion, so callers outside the class import
         * MobileAttachment.Companion.toMobileAttachment to use it.
         */
        fun ChatMessageAttachment.toMobileAttachment() = MobileAttachment(
            id = id,
            documentId = documentId,
            versionId = documentVersionId,
            fileName = fileName,
            mimeType = mimeType,
            fileSize = fileSize,
            height = height,
            width = width,
        )
    }
}
