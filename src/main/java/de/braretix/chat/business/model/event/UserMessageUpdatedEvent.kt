/*
 * Spring application event carrying the updated user message together with its chat id.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import org.springframework.context.ApplicationEvent

class UserMessageUpdatedEvent(
    source: Any,
    val chatId: ChatId,
    val chatMessage: UserMessage,
) : ApplicationEvent(source)
