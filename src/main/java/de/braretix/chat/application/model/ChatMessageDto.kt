/*
 * Defines the common shape of outgoing chat message data and turns a business-layer ChatMessage
 * into the matching subtype by switching on its concrete class. Each subtype's own companion
 * builder does the field mapping. This code only picks which builder runs and hands it the author,
 * localized text, cited message and reactions.
 */
package de.braretix.chat.application.model

import de.braretix.chat.application.model.DeletedMessageDto.Companion.toDeletedMessageDto
import de.braretix.chat.application.model.SystemMessageDto.Companion.toSystemMessageDto
import de.braretix.chat.application.model.UserMessageDto.Companion.toUserMessageDto
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

sealed interface ChatMessageDto {
  val id: ChatMessageId
  val chatId: ChatId
  val messageType: Type
  val message: String?
  val author: ProfileDto
  val createDate: Instant

  enum class Type {
    USER_MESSAGE,
    SYSTEM_MESSAGE,
    DELETED_MESSAGE,
  }

  companion object {
    fun ChatMessage.toChatMessageDto(
      author: ProfileDto,
      localizedMessage: String?,
      citedMessage: ChatMessageDto? = null,
      reactions: List<ChatMessageReactionDto>? = listOf(),
    ): ChatMessageDto {
      // User messages accept a missing localized text and treat null reactions as an empty list.
      // System and deleted messages require localized text, so passing null throws
      // IllegalStateException.
      return when (this) {
        is UserMessage -> this.toUserMessageDto(author,
          localizedMessage,
          citedMessage,
          reactions ?: listOf())
        is SystemMessage -> this.toSystemMessageDto(author, checkNotNull(localizedMessage))
        is DeletedMessage -> this.toDeletedMessageDto(author, checkNotNull(localizedMessage))
      }
    }
  }
}
