/*
 * Converts a client's save-message request into a UserMessage bound to a given chat and author.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Clock

data class SaveChatMessageDto(
    val id: ChatMessageId,
    val message: String?,
    val citedMessageId: ChatMessageId? = null,
) {
    companion object {
        /**
         * Arguments are positional, and the fourth is always an empty list. Mentions default to
         * none, and each timestamp reads the clock separately.
         */
        fun SaveChatMessageDto.toUserMessage(
            chatId: ChatId,
            author: ProfileId,
            clock: Clock,
            personMentions: List<PersonMention> = emptyList(),
        ) = UserMessage(
            id, chatId, message, emptyList(),
            personMentions,
            citedMessageId,
            author,
            clock.instant(), clock.instant(),
        )
    }
}
