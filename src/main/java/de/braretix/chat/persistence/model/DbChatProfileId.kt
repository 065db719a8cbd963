/*
 * Serializable composite key of chat UUID and canonical profile string, used as the IdClass of the
 * read-date and settings entities.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.io.Serializable
import java.util.UUID

data class DbChatProfileId(
    var chatId: UUID = UUID.randomUUID(),
    var profileId: String = "PROFILE,-1"
) : Serializable {

    constructor(chatId: ChatId, profileId: ProfileId) : this(chatId.value, profileId.toCanonicalId())
}
