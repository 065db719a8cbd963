/*
 * Holds one profile's read date in one chat, with an unread flag and its last update time.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class ChatReadDate(
    val chatId: ChatId,
    val profileId: ProfileId,
    val readDate: Instant,
    val markedAsUnread: Boolean,
    val updatedAt: Instant,
)
