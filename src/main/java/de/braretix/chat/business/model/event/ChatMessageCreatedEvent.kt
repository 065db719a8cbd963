/*
 * Spring application event carrying a newly created chat message to its listeners.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.ChatMessage
import org.springframework.context.ApplicationEvent

class ChatMessageCreatedEvent(
    source: Any,
    val chatMessage: ChatMessage,
) : ApplicationEvent(source)
