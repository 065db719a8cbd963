/*
 * Spring application event carrying a chat; chatId reads that chat's id.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import org.springframework.context.ApplicationEvent

class ChatCreatedEvent(
    source: Any,
    val chat: Chat,
) : ApplicationEvent(source) {
    val chatId get() = chat.id
}
