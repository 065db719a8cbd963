/*
 * One reaction string given by one profile to one message.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

data class ChatMessageReaction(
    val reaction: String,
    val author: ProfileId,
    val chatMessage: ChatMessageId,
)
