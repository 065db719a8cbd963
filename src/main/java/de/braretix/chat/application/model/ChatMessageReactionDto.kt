/*
 * Pairs a reaction's text with its author's profile DTO; the companion extension copies the text
 * and takes the author as given.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatMessageReaction

data class ChatMessageReactionDto(
    val reaction: String,
    val author: ProfileDto,
) {
    companion object {
        fun ChatMessageReaction.toChatMessageReactionDto(author: ProfileDto) = ChatMessageReactionDto(
            reaction = reaction,
            author = author,
        )
    }
}
