/*
 * Converts chat messages between the business model and the JSON shape sent to mobile clients, in
 * both directions. Jackson omits null or empty fields and writes both timestamps as numbers.
 * toMobileChatMessage reads the business message through private helpers that branch on its
 * concrete subtype, so only a UserMessage supplies an attachment, mentions, a cited id or an edit
 * date. toNewUserMessage builds a fresh UserMessage from client input and stamps it with the given
 * clock.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonFormat.Shape.NUMBER
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

import java.time.Clock
import java.time.Instant

/**
 * Immutable information about a [ChatMessage] for mobile clients.
 *
 * You can use [Companion.toMobileChatMessage] to create an instance of this type.
 */
@JsonInclude(NON_EMPTY)
data class MobileChatMessage(
    val id: ChatMessageId,
    val chatId: ChatId,
    val authorId: ProfileId,
    @get:JsonFormat(shape = NUMBER)
    val createDate: Instant,
    val text: String?,
    val attachment: MobileAttachment?,
    val userMentions: List<MobileUserMention> = emptyList(),
    val citedMessageId: ChatMessageId? = null,
    val type: Type,
    @get:JsonFormat(shape = NUMBER)
    val editDate: Instant? = null,
) {
    enum class Type {
        TEXT, ATTACHMENT, DELETED_MESSAGE, SYSTEM
    }

    companion object {
        /**
         * The text comes from the caller's localizedText, not from the message itself, so the
         * caller decides what each subtype displays.
         */
        fun ChatMessage.toMobileChatMessage(localizedText: String?) =
            MobileChatMessage(
                id = id,
                chatId = chatId,
                authorId = author,
                createDate = createdAt,
                text = localizedText,
                attachment = getAttachment(),
                userMentions = getMobileUserMentions(),
                citedMessageId = getCitedMessageId(),
                type = getType(),
                editDate = getEditedAt()
            )

        /**
         * The client's createDate and attachment are ignored: the result has no attachments, a
         * null editedAt and timestamps from the clock.
         */
        fun MobileChatMessage.toNewUserMessage(clock: Clock): UserMessage {
            // The clock is read once, so createdAt and updatedAt are the same instant.
            val now = clock.instant()
            return UserMessage(
                id = id,
                chatId = chatId,
                message = text?.takeIf { it.isNotEmpty() },
                personMentions =
                userMentions.map {
                    // Every mention is converted with the same clock that stamps the message.
                    with(MobileUserMention) { it.toPersonMention(clock) }
                },
                citedMessageId = citedMessageId,
                attachments = emptyList(),
                author = authorId,
                createdAt = now,
                editedAt = null,
                updatedAt = now,
            )
        }

        /**
         * Only a UserMessage with at least one attachment is ATTACHMENT. A UserMessage with no
         * attachments falls through to else and becomes TEXT.
         */
        private fun ChatMessage.getType() = when {
            this is SystemMessage -> MobileChatMessage.Type.SYSTEM
            this is UserMessage && attachments.isNotEmpty() -> MobileChatMessage.Type.ATTACHMENT
            this is DeletedMessage -> MobileChatMessage.Type.DELETED_MESSAGE
            else -> MobileChatMessage.Type.TEXT
        }

        /**
         * Only the first attachment is mapped. A message with three attachments sends one to the
         * client.
         */
        private fun ChatMessage.getAttachment(): MobileAttachment? = when (this) {
            is SystemMessage -> null
            is UserMessage -> attachments.firstOrNull()?.let { with(MobileAttachment) { it.toMobileAttachment() } }
            is DeletedMessage -> null
        }

        private fun ChatMessage.getMobileUserMentions(): List<MobileUserMention> = when (this) {
            is SystemMessage -> emptyList()
            is UserMessage -> personMentions.map { with(MobileUserMention) { it.toMobileUserMention() } }
            is DeletedMessage -> emptyList()
        }

        /**
         * Deleted and system messages never report a cited message, even if one existed.
         */
        private fun ChatMessage.getCitedMessageId(): ChatMessageId? = when (this) {
            is SystemMessage -> null
            is UserMessage -> citedMessageId
            is DeletedMessage -> null
        }

        private fun ChatMessage.getEditedAt(): Instant? = when (this) {
            is SystemMessage -> null
            is UserMessage -> editedAt
            is DeletedMessage -> null
        }
    }
}
