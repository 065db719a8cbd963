/*
 * Spring application event naming a set of deleted chats by id.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import org.springframework.context.ApplicationEvent

class ChatsDeletedEvent(
    source: Any,
    val chatIds: Set<ChatId>,
) : ApplicationEvent(source)
