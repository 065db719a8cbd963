/*
 * JPA entity for table "ChatDeletion" that links a chat to a profile.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.util.UUID

@Entity
@Table(name = "ChatDeletion")
data class DbChatDeletion(
    @Id
    var chatId: UUID,
    var profileId: String,
) : DbAuditModel() {
    /**
     * Unwraps the chat id to its UUID and stores the profile's canonical id string.
     */
    constructor(chatId: ChatId, profileId: ProfileId): this(
        chatId = chatId.value,
        profileId = profileId.toCanonicalId()
    )
}
