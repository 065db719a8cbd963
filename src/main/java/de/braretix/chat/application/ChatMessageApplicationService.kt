/*
 * Serves chat message use cases: paging messages, reading one message, creating, editing and
 * deleting own messages, and adding or removing reactions. Each operation checks read or write
 * access on the chat first, then delegates storage to ChatMessageService. Each result is turned
 * into DTOs by toChatMessageDtos, which loads cited messages, reactions, authors and localized
 * text in bulk for the whole list. The edit time limit comes from a mobile setting read on every
 * call, and ChatApplicationService uses it as well.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.ChatMessageDto.Companion.toChatMessageDto
import de.braretix.chat.application.model.ChatMessageReactionDto.Companion.toChatMessageReactionDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.ProfileDto.Companion.toUnknownProfileDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.application.model.SaveChatMessageDto.Companion.toUserMessage
import de.braretix.chat.application.model.SavePersonMentionDto
import de.braretix.chat.application.model.SavePersonMentionDto.Companion.toPersonMention
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.DriveService
import de.braretix.chat.business.LoadDirection
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.withEditedMessage
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.mobile.model.MobileSetting
import de.braretix.chat.mobile.service.MobileSettingsService
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.mapNotNullToSet
import de.braretix.chat.util.mapToSet
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Locale

@Service
class ChatMessageApplicationService(
    private val chatMessageService: ChatMessageService,
    private val chatLocalizationService: ChatLocalizationService,
    private val driveService: DriveService,
    private val profileService: ProfileService,
    private val mobileSettingsService: MobileSettingsService,
    private val clock: Clock,
) {
    fun getMessages(
        chatId: ChatId,
        offsetDate: Instant?,
        offsetMessageId: ChatMessageId?,
        limit: Int,
        direction: LoadDirection,
        includeOffsetMessage: Boolean,
        authContext: AuthorizationContext,
    ): Page<ChatMessageDto> {
        authContext.checkReadChat(chatId)
        // Paging by offset date, offset message, direction and limit is left to the business
        // service.
        val messages = chatMessageService.getMessages(
            chatId, offsetDate, offsetMessageId, limit, direction, includeOffsetMessage,
        )
        val dtos = toChatMessageDtos(messages.content, authContext.locale)
        // The converted DTOs are wrapped in a new page with the original pageable and total.
        return PageImpl(dtos, messages.pageable, messages.totalElements)
    }

    fun getChatMessage(
        chatId: ChatId,
        chatMessageId: ChatMessageId,
        authContext: AuthorizationContext,
        includeCitedMessage: Boolean,
    ): ChatMessageDto {
        authContext.checkReadChat(chatId)
        // The message must belong to the given chat; a message of another chat gives
        // NotFoundException.
        val message = getMessageOfChat(chatId, chatMessageId)
        return toChatMessageDtos(listOf(message), authContext.locale).single()
    }

    fun createChatMessage(
        chatId: ChatId,
        message: SaveChatMessageDto,
        attachments: List<MultipartFile>,
        personMentions: List<SavePersonMentionDto>,
        authContext: AuthorizationContext,
    ): ChatMessageDto {
        authContext.checkWriteChat(chatId)
        // Blank text is stored as null, so whitespace alone does not count as content.
        val text = message.message?.takeIf { it.isNotBlank() }
        if (text == null && attachments.isEmpty()) {
            // The second argument is the error code passed to the client for this case.
            throw ValidationException("A chat message needs a text or an attachment", "EMPTY_CHAT_MESSAGE")
        }
        val userMessage = message.copy(message = text).toUserMessage(
            chatId,
            authContext.profileId,
            clock,
            personMentions.distinctBy { it.profileId }.map { it.toPersonMention(clock) },
        )
        // Attachments are uploaded to the drive before the message is saved, in the order given.
        val driveAttachments = attachments.map { driveService.upload(it) }
        val savedMessage = chatMessageService.createUserMessage(userMessage, driveAttachments)
        return toChatMessageDto(savedMessage, authContext)
    }

    fun edit(
        chatMessageId: ChatMessageId,
        newMessageText: String,
        newPersonMentions: List<SavePersonMentionDto>,
        authContext: AuthorizationContext,
    ): ChatMessageDto {
        // Ownership is checked before the feature switch and the time window.
        val message = getOwnUserMessage(chatMessageId, authContext)
        val maxSeconds = editChatMessageMaxSeconds()
        if (maxSeconds <= 0) {
            throw ValidationException("Editing chat messages is switched off", "EDIT_CHAT_MESSAGES_DISABLED")
        }
        val now = clock.instant()
        // The window is inclusive: with a limit of 300 seconds, a message is editable 300 seconds
        // after createdAt but not 301 seconds after.
        if (Duration.between(message.createdAt, now) > Duration.ofSeconds(maxSeconds)) {
            throw ValidationException(
                "Chat message $chatMessageId can only be edited within $maxSeconds seconds",
                "EDIT_TIME_EXCEEDED",
            )
        }
        // The existing attachments count as content, so a message with attachments may be edited
        // to blank text.
        if (newMessageText.isBlank() && message.attachments.isEmpty()) {
            throw ValidationException("A chat message needs a text or an attachment", "EMPTY_CHAT_MESSAGE")
        }
        // The same clock instant is used for the window check and as the edit time.
        val editedMessage = message.withEditedMessage(
            newMessageText,
            newPersonMentions.distinctBy { it.profileId }.map { it.toPersonMention(clock) },
            now,
        )
        return toChatMessageDto(chatMessageService.updateUserMessage(editedMessage), authContext)
    }

    fun deleteChatMessage(chatMessageId: ChatMessageId, authContext: AuthorizationContext): ChatMessageDto {
        val message = getOwnUserMessage(chatMessageId, authContext)
        // Only the author, who must also be allowed to write in the chat, can delete; the returned
        // DTO is built from what the business service returns.
        return toChatMessageDto(chatMessageService.deleteUserMessage(message), authContext)
    }

    fun react(
        chatId: ChatId,
        chatMessageId: ChatMessageId,
        reaction: String,
        authContext: AuthorizationContext,
    ): ChatMessageDto {
        authContext.checkReadChat(chatId)
        // The blank check runs after the read check but before the message is loaded.
        if (reaction.isBlank()) {
            throw ValidationException("A reaction must not be blank", "EMPTY_REACTION")
        }
        val message = getMessageOfChat(chatId, chatMessageId)
        if (message !is UserMessage) {
            throw ValidationException("Only user messages can be reacted to", "INVALID_MESSAGE_TYPE")
        }
        chatMessageService.react(message, authContext.profileId, reaction)
        // The DTO is built from the message loaded before reacting; its reactions are loaded anew
        // during conversion.
        return toChatMessageDto(message, authContext)
    }

    fun deleteReaction(
        chatId: ChatId,
        chatMessageId: ChatMessageId,
        authContext: AuthorizationContext,
    ): ChatMessageDto {
        authContext.checkReadChat(chatId)
        val message = getMessageOfChat(chatId, chatMessageId)
        // Unlike react, this accepts any message type of the chat.
        chatMessageService.deleteReaction(message, authContext.profileId)
        return toChatMessageDto(message, authContext)
    }

    /**
     * The DTOs of [messages] in their order, with authors, text in [locale], reactions and cited messages.
     */
    fun toChatMessageDtos(
        messages: List<ChatMessage>,
        locale: Locale,
    ): List<ChatMessageDto> {
        if (messages.isEmpty()) {
            return emptyList()
        }
        // Cited messages are loaded in one call for all user messages that cite one.
        val citedMessages =
            chatMessageService.findByIds(messages.filterIsInstance<UserMessage>().mapNotNullToSet { it.citedMessageId })
        // Reactions are loaded only for the given messages; cited messages are shown without
        // reactions.
        val reactions = chatMessageService.findReactions(messages.mapToSet { it.id })
        val allMessages = messages + citedMessages.values
        // Authors of the messages, of the cited messages and of every reaction are fetched
        // together in one profile lookup.
        val authorIds = allMessages.mapToSet { it.author } + reactions.values.flatten().mapToSet { it.author }
        val authors = profileService.findByIds(authorIds)
        // Localization covers the cited messages too, so their text is in the same locale.
        val localizedMessages = chatLocalizationService.localize(allMessages, locale)

        // Falls back to a placeholder profile when the author's profile is not found.
        fun author(id: ProfileId): ProfileDto = authors[id]?.toProfileDto() ?: id.toUnknownProfileDto()

        return messages.map { message ->
            val citedMessage = (message as? UserMessage)?.citedMessageId
                ?.let { citedMessages[it] }
                ?.let { it.toChatMessageDto(author(it.author), localizedMessages[it.id]) }
            message.toChatMessageDto(
                author = author(message.author),
                localizedMessage = localizedMessages[message.id],
                citedMessage = citedMessage,
                reactions = reactions[message.id].orEmpty().map { it.toChatMessageReactionDto(author(it.author)) },
            )
        }
    }

    private fun toChatMessageDto(message: ChatMessage, authContext: AuthorizationContext): ChatMessageDto =
        toChatMessageDtos(listOf(message), authContext.locale).single()

    private fun getMessageOfChat(chatId: ChatId, chatMessageId: ChatMessageId): ChatMessage =
        chatMessageService.findById(chatMessageId)?.takeIf { it.chatId == chatId }
            ?: throw NotFoundException("Chat message $chatMessageId not found in chat $chatId")

    private fun getOwnUserMessage(chatMessageId: ChatMessageId, authContext: AuthorizationContext): UserMessage {
        val message = chatMessageService.getById(chatMessageId)
        // Access is checked on the chat the message actually belongs to, not on one supplied by
        // the caller.
        authContext.checkWriteChat(message.chatId)
        if (message.author != authContext.profileId) {
            throw NotAllowedException("${authContext.profileId} is not the author of chat message $chatMessageId")
        }
        // The type check comes after the author check, so a system message by the caller gives
        // ValidationException rather than NotAllowedException.
        if (message !is UserMessage) {
            throw ValidationException("Chat message $chatMessageId is no user message", "INVALID_MESSAGE_TYPE")
        }
        return message
    }

    /** How long after sending a message may be edited; not positive when editing is switched off. */
    fun editChatMessageMaxSeconds(): Long =
        mobileSettingsService.getSettings()
            .firstOrNull { it.id == MobileSetting.SettingId.EDIT_CHAT_MESSAGE_MAX_SECONDS }
            ?.value?.toLongOrNull()
            ?: 0
}
