package de.braretix.chat.business.model

/**
 * Selects the attachments of a chat: [ALL], [IMAGES] (mime type image/...) or the other [FILES].
 */
enum class AttachmentFilter {
    ALL,
    IMAGES,
    FILES,
}
