/*
 * Spring application event carrying only the id of an updated chat.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import org.springframework.context.ApplicationEvent

class ChatUpdatedEvent(
    source: Any,
    val chatId: ChatId,
) : ApplicationEvent(source)
