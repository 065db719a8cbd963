/*
 * Spring application event naming a deleted message by id, together with the chat object it
 * belonged to.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatMessageId
import org.springframework.context.ApplicationEvent

class ChatMessageDeletedEvent(
    source: Any,
    val chat: Chat,
    val chatMessageId: ChatMessageId,
) : ApplicationEvent(source)
