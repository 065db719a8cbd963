/*
 * Fields that every message kind shares: its chat, its author profile, and its creation and update
 * instants.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

sealed interface ChatMessage {
    val id: ChatMessageId
    val chatId: ChatId
    val author: ProfileId
    val createdAt: Instant
    val updatedAt: Instant
}
