/*
 * DTO for a deleted message. Its text is a localized string supplied by the caller, not read from
 * the model.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

data class DeletedMessageDto(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val message: String,
    override val author: ProfileDto,
    override val createDate: Instant,
) : ChatMessageDto {
    override val messageType: ChatMessageDto.Type
        get() = ChatMessageDto.Type.DELETED_MESSAGE

    companion object {
        /**
         * Maps createdAt to createDate; the author arrives already converted to a ProfileDto.
         */
        fun DeletedMessage.toDeletedMessageDto(author: ProfileDto, localizedMessage: String) = DeletedMessageDto(
            id = id,
            chatId = chatId,
            message = localizedMessage,
            author = author,
            createDate = createdAt,
        )
    }
}
