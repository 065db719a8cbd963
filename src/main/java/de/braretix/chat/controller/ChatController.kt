/*
 * Exposes chat operations as a REST API under /api/chats by turning each HTTP request into one
 * call on one of three application services: chat-level, participant and message. Every handler
 * forwards the caller's AuthorizationContext unchanged, and the controller performs no permission
 * checks of its own. It holds no state beyond the three injected services, and no call order
 * between endpoints is enforced here. The only local work is small adaptation, such as converting
 * epoch milliseconds to an Instant or replacing absent lists with empty ones, before the result
 * goes back to Spring for serialization.
 */
package de.braretix.chat.controller

import de.braretix.chat.application.ChatApplicationService
import de.braretix.chat.application.ChatMessageApplicationService
import de.braretix.chat.application.ChatParticipantApplicationService
import de.braretix.chat.application.model.AppPermissionsDto
import de.braretix.chat.application.model.ChatDto
import de.braretix.chat.application.model.ChatMessageAttachmentDto
import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.ParticipantDto
import de.braretix.chat.application.model.SaveChatMessageDto
import de.braretix.chat.application.model.SavePersonMentionDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.LoadDirection
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId

import java.time.Instant

import org.springframework.data.domain.Page
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RequestPart
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

/**
 * The constructor-injected services are the controller's only fields, so concurrent requests share
 * nothing mutable at this level.
 */
@RestController
@RequestMapping("/api/chats")
class ChatController(
    private val chatApplicationService: ChatApplicationService,
    private val chatParticipantApplicationService: ChatParticipantApplicationService,
    private val chatMessageApplicationService: ChatMessageApplicationService,
) {

    /**
     * With no query parameters a request gets page 0 with 30 chats; both values go to the service
     * without bounds checks, so negative or huge values reach it as sent.
     */
    @GetMapping("/")
    fun getRecentChats(
        @RequestParam(name = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(name = "pageSize", required = false, defaultValue = "30") pageSize: Int,
        authContext: AuthorizationContext,
    ): Page<ChatDto> =
        chatApplicationService.getRecentChats(page, pageSize, authContext)

    /**
     * The return type is inferred from the service call, so changing the service signature changes
     * the response body without any edit here.
     */
    @GetMapping("/unreadMessageCount")
    fun getUnreadMessageCount(authContext: AuthorizationContext) =
        chatApplicationService.getUnreadMessageCount(authContext)

    @GetMapping("/appPermissions")
    fun getAppPermissions(authContext: AuthorizationContext) =
        chatApplicationService.getAppPermissions(authContext)

    /**
     * The path segment is bound straight into a ChatId, so a segment that cannot be converted
     * fails during binding, before the service is called.
     */
    @GetMapping("/{chatId}")
    fun getChat(@PathVariable("chatId") chatId: ChatId, authContext: AuthorizationContext) =
        chatApplicationService.getChat(chatId, authContext)

    /**
     * The chat id comes from the caller in the path rather than being generated here. The chat
     * part is a multipart part deserialized from its body, while the icon is an optional file
     * field that arrives as null when left out.
     */
    @PostMapping("/{chatId}")
    @Throws(ValidationException::class)
    fun createChat(
        @PathVariable("chatId") chatId: ChatId,
        @RequestPart(value = "chat", required = true) createChatDto: CreateChatDto,
        @RequestParam(value = "icon", required = false) icon: MultipartFile?,
        authContext: AuthorizationContext,
    ): ChatDto? {
        return chatApplicationService.createChat(chatId, createChatDto, icon, authContext);
    }

    /**
     * Uses GET even though it may create a chat, so repeated calls for the same profile are
     * expected to yield the same chat rather than new ones.
     */
    @GetMapping("/oneOnOne/{profileId}")
    @Throws(ValidationException::class)
    fun getOrCreateOneOnOneChat(
        @PathVariable("profileId") profileId: ProfileId,
        authContext: AuthorizationContext,
    ) = chatApplicationService.getOrCreateOneOnOneChat(profileId, authContext)

    @DeleteMapping("/{chatId}")
    @Throws(ValidationException::class)
    fun deleteChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext,
    ) = chatApplicationService.deleteChat(chatId, authContext)

    /**
     * Leaving goes to the participant service, not the chat service, because it changes only the
     * caller's membership.
     */
    @DeleteMapping("/{chatId}/leave")
    @Throws(ValidationException::class)
    fun leaveChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext,
    ) = chatParticipantApplicationService.leaveChat(chatId, authContext)

    /**
     * The request body is a bare JSON value deserialized to an Instant rather than an object. Note
     * the service takes authContext before readDate, the reverse of this method's parameter order.
     */
    @PostMapping("/{chatId}/markAsRead")
    fun markChatAsRead(
        @PathVariable("chatId") chatId: ChatId,
        @RequestBody readDate: Instant,
        authContext: AuthorizationContext,
    ) = chatApplicationService.markChatAsRead(chatId, authContext, readDate)

    @PostMapping("/{chatId}/markAsUnread")
    fun markChatAsUnread(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext,
    ) = chatApplicationService.markChatAsUnread(chatId, authContext)

    /**
     * Returns null when the service has no read date, which Spring sends as an empty body rather
     * than a JSON value.
     */
    @GetMapping("/{chatId}/readDate")
    fun getReadDate(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext,
    ): Instant? {
        return chatApplicationService.getReadDate(chatId, authContext);
    }

    /**
     * Mute and unmute share one service method; only the boolean flag differs, true here and false
     * in unmuteChat.
     */
    @PostMapping("/{chatId}/settings/mute")
    fun muteChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext,
    ) = chatApplicationService.muteChat(true, chatId, authContext)

    @PostMapping("/{chatId}/settings/unmute")
    fun unmuteChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext,
    ) = chatApplicationService.muteChat(false, chatId, authContext)

    /**
     * The new title travels as a query parameter, not a body, on the same path that POST uses for
     * creation.
     */
    @PutMapping("/{chatId}")
    @Throws(ValidationException::class)
    fun updateUserGroupChatTitle(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam("title") title: String,
        authContext: AuthorizationContext,
    ) = chatApplicationService.updateUserGroupChatTitle(chatId, title, authContext)

    /**
     * Paging is keyset-style: an offset time and/or message id marks the anchor, direction
     * defaults to OLDER, and limit defaults to 30. includeOffsetMessage defaults to false, which
     * asks the service to leave the anchor message out of the result.
     */
    @GetMapping("/{chatId}/messages")
    fun getMessages(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam(value = "offsetMilliSeconds", required = false) offsetMilliSeconds: Long?,
        @RequestParam(value = "offsetMessageId", required = false) offsetMessageId: ChatMessageId?,
        @RequestParam(value = "limit", required = false, defaultValue = "30") limit: Int,
        @RequestParam(value = "direction", required = false, defaultValue = "OLDER") direction: LoadDirection,
        @RequestParam(value = "includeOffsetMessage", required = false, defaultValue = "false") includeOffsetMessage: Boolean,
        authContext: AuthorizationContext,
    ): Page<ChatMessageDto> {
        // Converts the optional millisecond timestamp; for example 1500 becomes the instant 1.5
        // seconds after the epoch, and a missing parameter stays null instead of becoming the
        // epoch.
        val offsetDate = offsetMilliSeconds?.let { Instant.ofEpochMilli(it) };
        return chatMessageApplicationService.getMessages(
            chatId,
            offsetDate,
            offsetMessageId,
            limit,
            direction, includeOffsetMessage,
            authContext
        );
    }

    @GetMapping("/{chatId}/messages/{chatMessageId}")
    fun getChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        authContext: AuthorizationContext
    ) = chatMessageApplicationService.getChatMessage(chatId, chatMessageId, authContext, true);

    @DeleteMapping("/{chatId}/messages/{chatMessageId}")
    fun deleteChatMessage(
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        authContext: AuthorizationContext
    ) = chatMessageApplicationService.deleteChatMessage(chatMessageId, authContext);

    /**
     * The reaction is passed as a plain string from the query and is not checked here.
     */
    @PutMapping("/{chatId}/messages/{chatMessageId}/react")
    fun reactToChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        @RequestParam(value = "reaction", required = true) reaction: String,
        authContext: AuthorizationContext
    ) = chatMessageApplicationService.react(chatId, chatMessageId, reaction, authContext);

    @DeleteMapping("/{chatId}/messages/{chatMessageId}/react")
    fun deleteReaction(
        @PathVariable("chatId") chatId: ChatId,
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        authContext: AuthorizationContext
    ) = chatMessageApplicationService.deleteReaction(chatId, chatMessageId, authContext);


    /**
     * The body must be a ChatMessageEdit object; its two fields are unpacked and passed to the
     * service separately.
     */
    @PutMapping("/{chatId}/messages/{chatMessageId}")
    fun editChatMessage(
        @PathVariable("chatMessageId") chatMessageId: ChatMessageId,
        @RequestBody chatMessageEdit: ChatMessageEdit,
        authContext: AuthorizationContext,
    ) = chatMessageApplicationService.edit(
        chatMessageId,
        chatMessageEdit.newMessageText,
        chatMessageEdit.newPersonMentions,
        authContext
    )

    /**
     * The message id is chosen by the caller and sent as a query parameter. Text, cited message,
     * attachments and mentions are each optional, and attachments and mentions arrive as multipart
     * data.
     */
    @PostMapping("/{chatId}/messages")
    fun createChatMessage(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam("id") id: ChatMessageId,
        @RequestParam(value = "message", required = false) message: String?,
        @RequestParam(value = "citedMessageId", required = false) citedMessageId: ChatMessageId?,
        @RequestParam(value = "attachments", required = false) attachments: List<MultipartFile>?,
        @RequestPart(value = "personMentions", required = false) savePersonMentionDtos: List<SavePersonMentionDto>?,
        authContext: AuthorizationContext,
    ) = chatMessageApplicationService.createChatMessage(
        chatId,
        SaveChatMessageDto(
            id,
            message,
            citedMessageId
        ),
        attachments ?: emptyList(),
        savePersonMentionDtos ?: emptyList(),
        authContext
    );

    @GetMapping("/{chatId}/participants")
    fun getChatParticipants(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext,
    ) = chatParticipantApplicationService.getParticipants(chatId, authContext);

    /**
     * The body is a JSON object mapping each participant id to a permission type; it is passed to
     * the participant service as a whole.
     */
    @PutMapping("/{chatId}/participants")
    fun setChatParticipants(
        @PathVariable("chatId") chatId: ChatId,
        @RequestBody participants: Map<ParticipantId, PermissionType>,
        authContext: AuthorizationContext,
    ) = chatParticipantApplicationService.setParticipants(chatId, participants, authContext);

    @GetMapping("/{chatId}/restore")
    fun restoreChat(@PathVariable("chatId") chatId: ChatId, authContext: AuthorizationContext) =
        chatApplicationService.restoreChat(chatId, authContext);

    /**
     * Same page defaults as the recent-chats list, plus a filter that defaults to ALL when
     * omitted.
     */
    @GetMapping("/{chatId}/attachments")
    fun getAttachments(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam(name = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(name = "pageSize", required = false, defaultValue = "30") pageSize: Int,
        @RequestParam(name = "attachmentFilter", required = false, defaultValue = "ALL") attachmentFilter: AttachmentFilter,
        authContext: AuthorizationContext
    ): Page<ChatMessageAttachmentDto> =
        chatApplicationService.getAttachmentsForChat(chatId, page, pageSize, attachmentFilter, authContext)

    /**
     * Unlike createChat, the icon is required here, so a request without the file field fails
     * during binding.
     */
    @PostMapping("/{chatId}/chatIcon")
    fun updateChatIcon(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam(value = "icon", required = true) icon: MultipartFile,
        authContext: AuthorizationContext
    ): ChatDto {
        return chatApplicationService.updateChatIcon(chatId, icon, authContext);

    }

    /**
     * Both icon endpoints return the updated ChatDto, so the client can refresh its view without
     * another request.
     */
    @DeleteMapping("/{chatId}/chatIcon")
    fun deleteChatIcon(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ): ChatDto {
        return chatApplicationService.deleteChatIcon(chatId, authContext);
    }

    /**
     * Request body for message edits: the full replacement text and the full replacement list of
     * person mentions.
     */
    data class ChatMessageEdit(val newMessageText: String, val newPersonMentions: List<SavePersonMentionDto>) {

    }
}
