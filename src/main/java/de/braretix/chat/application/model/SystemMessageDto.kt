/*
 * DTO for a system message. Like the other message DTOs, it carries a localized text supplied by
 * the caller, plus the message's payload.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import java.time.Instant

data class SystemMessageDto(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val message: String,
    override val author: ProfileDto,
    override val createDate: Instant,
    val payload: ChatMessagePayload,
) : ChatMessageDto {
    override val messageType: ChatMessageDto.Type
        get() = ChatMessageDto.Type.SYSTEM_MESSAGE

    companion object {
        /**
         * Maps createdAt to createDate; the payload passes through unchanged.
         */
        fun SystemMessage.toSystemMessageDto(author: ProfileDto, localizedMessage: String) = SystemMessageDto(
            id = id,
            chatId = chatId,
            message = localizedMessage,
            author = author,
            createDate = createdAt,
            payload = payload,
        )
    }
}
