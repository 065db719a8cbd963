/*
 * Spring application event telling listeners that a message's reactions changed; it carries only
 * the chat and message ids.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import org.springframework.context.ApplicationEvent

class ChatMessageReactionsChangedEvent(
    source: Any,
    val chatId: ChatId,
    val chatMessageId: ChatMessageId,
) : ApplicationEvent(source)
