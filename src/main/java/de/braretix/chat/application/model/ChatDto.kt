/*
 * Read model shared by every chat DTO. updatedAt and sortDate are separate instants, readDate may
 * be null, and type names the concrete chat kind.
 */
package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import java.time.Instant

sealed interface ChatDto {
    val id: ChatId
    val title: String
    val allowedActions: AllowedActions
    val lastMessage: ChatMessageDto?
    val messageUnreadCount: Long
    val markedAsUnread: Boolean
    val amIMentioned: Boolean
    val updatedAt: Instant
    val sortDate: Instant
    val readDate: Instant?
    val chatSettings: ChatSettingsDto
    val type: ChatType
}
