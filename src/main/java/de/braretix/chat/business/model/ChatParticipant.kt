/*
 * A participant's membership in a chat with its permission; the chat and participant ids are both
 * read from the composite id.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatParticipantId
import de.braretix.chat.model.PermissionType
import java.time.Instant

data class ChatParticipant(
    val id: ChatParticipantId,
    val permissionType: PermissionType,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    val participantId get() = id.participantId

    val chatId get() = id.chatId
}
