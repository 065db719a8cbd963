/*
 * Carries one user-written chat message in the form the application layer returns, as a
 * ChatMessageDto whose type is always USER_MESSAGE. The companion extension builds it from a
 * business UserMessage. It copies ids, timestamps and mentions directly and converts each
 * attachment. The caller supplies the author profile, the cited message, the reactions and, if
 * wanted, a replacement message text.
 */
package de.braretix.chat.application.model

import de.braretix.chat.application.model.ChatMessageAttachmentDto.Companion.toChatMessageAttachmentDto
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

data class UserMessageDto(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val message: String?,
    override val author: ProfileDto,
    val attachments: List<ChatMessageAttachmentDto>,
    override val createDate: Instant,
    val editDate: Instant?,
    val personMentions: List<PersonMention>,
    val citedMessage: ChatMessageDto?,
    val reactions: List<ChatMessageReactionDto>,
) : ChatMessageDto {
    /**
     * Computed on every read rather than stored, so it is left out of the data class's equals,
     * copy and toString.
     */
    override val messageType: ChatMessageDto.Type
        get() = ChatMessageDto.Type.USER_MESSAGE

    companion object {
        /**
         * localizedMessage defaults to the entity's own message, so callers pass it only to swap
         * in a localized text. citedMessage stays null and reactions stay empty unless given.
         * createdAt and editedAt are renamed to createDate and editDate.
         */
        fun UserMessage.toUserMessageDto(
            author: ProfileDto,
            localizedMessage: String? = message,
            citedMessage: ChatMessageDto? = null,
            reactions: List<ChatMessageReactionDto> = listOf(),
        ) =
            UserMessageDto(
                id = id,
                chatId = chatId,
                message = localizedMessage,
                author = author,
                attachments = attachments.map { it.toChatMessageAttachmentDto() },
                createDate = createdAt,
                editDate = editedAt,
                personMentions = personMentions,
                citedMessage = citedMessage,
                reactions = reactions,
            )
    }
}
