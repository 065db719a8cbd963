/*
 * Pairs a chat UUID with a participant id in canonical string form, built from ChatParticipantId.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatParticipantId
import java.io.Serializable
import java.util.UUID

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class DbChatParticipantId(
    var chatId: UUID = UUID.randomUUID(),
    var participantId: String = "",
) : Serializable {
    companion object {
        fun ChatParticipantId.toDbChatParticipantId(): DbChatParticipantId {
            return DbChatParticipantId(chatId.value, participantId.toCanonicalId())
        }
    }
}
