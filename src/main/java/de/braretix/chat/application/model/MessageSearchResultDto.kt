package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId

/** One hit of the message search: the message, its chat and the matching text with the hits marked. */
data class MessageSearchResultDto(
    val chatId: ChatId,
    val chatTitle: String,
    val chatMessage: ChatMessageDto,
    val highlightedText: String,
)
