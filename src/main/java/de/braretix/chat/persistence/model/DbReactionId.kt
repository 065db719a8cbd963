/*
 * Composite key of a message UUID and a canonical profile id string, used as a JPA IdClass.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.io.Serializable
import java.util.UUID

/**
 * Default values give the class a no-argument constructor.
 */
data class DbReactionId(
    var messageId: UUID = UUID.randomUUID(),
    var profileId: String = "PROFILE,-1",
) : Serializable {
    /**
     * Builds the key from domain ids.
     */
    constructor(chatMessageId: ChatMessageId, profileId: ProfileId): this(
        messageId = chatMessageId.value,
        profileId = profileId.toCanonicalId()
    )
}
