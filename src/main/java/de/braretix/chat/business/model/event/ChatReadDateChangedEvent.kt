/*
 * Spring application event with a profile's new read date in one chat and whether the chat is
 * marked as unread.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent
import java.time.Instant

class ChatReadDateChangedEvent(
    source: Any,
    val chatId: ChatId,
    val profileId: ProfileId,
    val readDate: Instant,
    val markedAsUnread: Boolean,
) : ApplicationEvent(source)
