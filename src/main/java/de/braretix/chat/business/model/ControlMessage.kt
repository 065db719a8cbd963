/*
 * Models chat control events as a closed set; every variant names its chat, and only three carry
 * extra data.
 */
package de.braretix.chat.business.model

import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

/**
 * Being sealed, a when expression over these variants can be exhaustive without an else branch.
 */
sealed interface ControlMessage {
    val chatId: ChatId

    data class AddedToChat(
        override val chatId: ChatId,
    ) : ControlMessage

    data class RemovedFromChat(
        override val chatId: ChatId,
    ) : ControlMessage

    /**
     * Identifies the message by id only, unlike UpdatedMessage, which carries the full message
     * DTO.
     */
    data class LoadMessage(
        override val chatId: ChatId,
        val chatMessageId: ChatMessageId,
    ) : ControlMessage

    /**
     * Carries the read instant as its own field, while ChatMarkedAsUnread carries only the chat
     * id.
     */
    data class ChatMarkedAsRead(
        override val chatId: ChatId,
        val readDate: Instant,
    ) : ControlMessage

    data class ChatMarkedAsUnread(
        override val chatId: ChatId,
    ) : ControlMessage

    data class ChatSettingsChanged(
        override val chatId: ChatId,
    ) : ControlMessage

    data class ChatTitleChanged(
        override val chatId: ChatId,
    ) : ControlMessage

    data class ChatIconChanged(
        override val chatId: ChatId,
    ) : ControlMessage

    data class ParticipantsUpdated(
        override val chatId: ChatId,
    ) : ControlMessage

    data class UpdatedMessage(
        override val chatId: ChatId,
        val chatMessage: ChatMessageDto,
    ) : ControlMessage
}
