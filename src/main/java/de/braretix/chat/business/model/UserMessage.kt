/*
 * Models a chat message written by a user, with optional text, attachments, person mentions and an
 * optional cited message, plus companion extensions that derive values from it. Editing and
 * deletion return new objects instead of changing this one. Mention tokens in the text are turned
 * into readable names for display and teasers.
 */
package de.braretix.chat.business.model

import de.braretix.chat.business.model.ChatMessageAttachment.Companion.toMessageText
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class UserMessage(override val id: ChatMessageId,
                       override val chatId: ChatId,
                       val message: String?,
                       val attachments: List<ChatMessageAttachment>,
                       val personMentions: List<PersonMention>,
                       val citedMessageId: ChatMessageId? = null,
                       override val author: ProfileId,
                       override val createdAt: Instant,
                       override val updatedAt: Instant,
                       val editedAt: Instant? = null) : ChatMessage {
  companion object {
    /**
     * Only the text, mentions and editedAt change; attachments, the cited message and updatedAt
     * are carried over.
     */
    fun UserMessage.withEditedMessage(newMessageText: String, newPersonMentions: List<PersonMention>, newEditedAt: Instant) =
      UserMessage(id, chatId, newMessageText, attachments, newPersonMentions, citedMessageId, author, createdAt, updatedAt, newEditedAt)

    /**
     * The deleted form keeps no text, attachments, mentions or edit time.
     */
    fun UserMessage.toDeletedMessage() =
      DeletedMessage(id, chatId, author, createdAt, updatedAt)

    fun UserMessage.getMessageWithTranslatedMentions(): String =
      if (personMentions.isNotEmpty() && !message.isNullOrEmpty()) {
        var translatedMessage: String = message
        // Every `<@profileId>` token becomes `@name`; for a profile whose string form is 42 and
        // named Ann, "<@42> hi" becomes "@Ann hi".
        personMentions.forEach { personMention ->
          translatedMessage = translatedMessage.replace("<@${personMention.profileId}>", "@${personMention.name}")
        }
        translatedMessage
      } else {
        // Null text gives an empty string.
        message ?: ""
      }

    /**
     * The first attachment's text wins over the message text, which is used only when there are no
     * attachments.
     */
    fun UserMessage.teaserMessage(addMimeTypePrefix: Boolean = false): String =
      attachments.firstOrNull()?.toMessageText(addMimeTypePrefix) ?: getMessageWithTranslatedMentions()
  }
}
