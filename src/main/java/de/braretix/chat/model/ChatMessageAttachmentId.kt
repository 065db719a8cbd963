/*
 * Wraps a UUID as a chat message attachment id, parsed from canonical form through the shared
 * fromCanonicalId helper.
 */
package de.braretix.chat.model

import java.util.UUID

class ChatMessageAttachmentId(override val value: UUID) : UuidId() {
    override val type get() = "CHAT_MESSAGE_ATTACHMENT"

    companion object {
        fun fromCanonicalId(canonicalId: String): ChatMessageAttachmentId {
            return fromCanonicalId(canonicalId, ::ChatMessageAttachmentId)
        }
    }
}
