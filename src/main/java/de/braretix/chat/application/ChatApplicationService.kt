/*
 * Orchestrates chat use cases for the calling profile: listing recent chats, reading one chat,
 * creating group and one-on-one chats, renaming, changing icons, deleting, restoring, read state,
 * muting and attachment paging. Each public method first runs the AuthorizationContext checks it
 * needs, then delegates storage and system messages to the business services. Most write paths
 * reload the chat and build the response through toChatDtos. toChatDtos gathers read dates, unread
 * counts, mentions, settings, last messages, participants and profiles in a few bulk calls per
 * batch of chats, then assembles one DTO per chat. Message DTOs come from
 * ChatMessageApplicationService, which also decides whether editing is switched on.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.AppPermissionsDto
import de.braretix.chat.application.model.ChatDto
import de.braretix.chat.application.model.ChatMessageAttachmentDto
import de.braretix.chat.application.model.ChatMessageAttachmentDto.Companion.toChatMessageAttachmentDto
import de.braretix.chat.application.model.ChatSettingsDto
import de.braretix.chat.application.model.ChatSettingsDto.Companion.toChatSettingsDto
import de.braretix.chat.application.model.CreateChatDto
import de.braretix.chat.application.model.CreateChatDto.Companion.toChat
import de.braretix.chat.application.model.MultiUserChatDto.Companion.toMultiUserChatDto
import de.braretix.chat.application.model.OneOnOneChatDto.Companion.toOneOnOneChatDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.ProfileDto.Companion.toUnknownProfileDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ChatSettingsService
import de.braretix.chat.business.DriveService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.filterToSet
import de.braretix.chat.util.mapNotNullToSet
import de.braretix.chat.util.mapToSet
import java.time.Clock
import java.time.Instant
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile

@Service
class ChatApplicationService(
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatReadDateService: ChatReadDateService,
    private val chatSettingsService: ChatSettingsService,
    private val chatMessageService: ChatMessageService,
    private val chatMessageApplicationService: ChatMessageApplicationService,
    private val profileService: ProfileService,
    private val driveService: DriveService,
    private val clock: Clock,
) {
    companion object {
        /**
         * Newest sortDate first; id breaks ties so chats with equal dates keep a stable order
         * across pages.
         */
        private val RECENT_CHATS_SORT = Sort.by(Sort.Order.desc("sortDate"), Sort.Order.desc("id"))
    }

    @Transactional(readOnly = true)
    fun getRecentChats(page: Int, pageSize: Int, authContext: AuthorizationContext): Page<ChatDto> {
        // PageRequest.of takes a zero-based page index, so page 0 is the most recent pageSize
        // chats.
        val pageable = PageRequest.of(page, pageSize, RECENT_CHATS_SORT)
        // Chats are found through the participant ids returned for the caller's profile, not
        // through the profile id alone.
        val chats = chatService.findByParticipantIds(
            chatParticipantService.getParticipantIdsOfProfile(authContext.profileId), pageable,
        )
        // The page is rebuilt with the converted content but keeps the original pageable and total
        // count, so paging metadata is unchanged.
        return PageImpl(toChatDtos(chats.content, authContext), pageable, chats.totalElements)
    }

    @Transactional(readOnly = true)
    fun getChat(chatId: ChatId, authContext: AuthorizationContext): ChatDto {
        // The permission check runs before the chat is loaded.
        authContext.checkReadChat(chatId)
        return toChatDto(chatService.getById(chatId), authContext)
    }

    @Transactional(readOnly = true)
    fun getUnreadMessageCount(authContext: AuthorizationContext): Long =
        chatReadDateService.getUnreadMessageCount(authContext.profileId)

    /**
     * Each flag is probed by running the real check and catching its denial, so these flags follow
     * the same rules as the actions themselves.
     */
    fun getAppPermissions(authContext: AuthorizationContext): AppPermissionsDto {
        val editChatMessageMaxSeconds = chatMessageApplicationService.editChatMessageMaxSeconds()
        return AppPermissionsDto(
            createOneOnOneChat = isAllowed { authContext.checkCreateOneOnOneChat() },
            createMultiUserChat = isAllowed { authContext.checkCreateGroupChat() },
            editChatMessages = editChatMessageMaxSeconds > 0,
            editChatMessagesForMaximumSeconds = editChatMessageMaxSeconds,
        )
    }

    @Transactional
    fun createChat(
        chatId: ChatId,
        createChatDto: CreateChatDto,
        icon: MultipartFile?,
        authContext: AuthorizationContext,
    ): ChatDto? {
        val ownProfileId = authContext.profileId
        // The caller is removed from the requested participants; for example keys {A, B} with
        // caller A leave {B}, and keys {A} leave an empty set.
        val otherParticipantIds = createChatDto.participants.keys - ownProfileId
        // One-on-one requests ignore the title and permissions and go through the shared
        // get-or-create path, so an existing chat with the same profile is returned instead of a
        // new one.
        if (createChatDto.type == ChatType.ONE_ON_ONE) {
            if (otherParticipantIds.isEmpty()) {
                throw ValidationException("A one-on-one chat with oneself is not possible")
            }
            // Fails when more than one other participant is given, or when the single one is not a
            // ProfileId, such as a user group.
            val otherProfileId = otherParticipantIds.singleOrNull() as? ProfileId
                ?: throw ValidationException("A one-on-one chat needs exactly one other profile")
            return getOrCreateOneOnOneChat(chatId, otherProfileId, authContext)
        }

        // The title is trimmed before the check, so a title of only spaces counts as missing.
        val title = createChatDto.title?.trim()
        if (title.isNullOrEmpty()) {
            throw ValidationException("A group chat needs a title")
        }
        authContext.checkCreateGroupChat()
        // Only the other participants are checked, since the caller is always added.
        authContext.checkMayAddParticipants(otherParticipantIds)
        // The chat id is supplied by the caller, so an id that is already taken is rejected before
        // anything is uploaded or stored.
        checkChatIdIsFree(chatId)

        // The icon is uploaded to the drive only after all checks have passed; without an icon the
        // chat has no icon id.
        val iconId = icon?.let { driveService.upload(it).driveDocumentId }
        val chat = chatService.create(
            (createChatDto.copy(title = title).toChat(chatId, authContext.tenantId, clock) as MultiUserChat)
                .copy(iconId = iconId)
        )
        // The caller is added as MANAGER last, so this overrides any permission the request gave
        // the caller's own profile.
        chatParticipantService.setParticipants(chat, createChatDto.participants + (ownProfileId to PermissionType.MANAGER))
        chatMessageService.saveSystemMessage(chatId, ownProfileId, ChatMessagePayload.ChatCreated(title))
        // The added-to-chat message lists only the others; when the caller is the sole participant
        // only the created message is saved.
        if (otherParticipantIds.isNotEmpty()) {
            chatMessageService.saveSystemMessage(chatId, ownProfileId, ChatMessagePayload.AddedToChat(otherParticipantIds))
        }
        // The chat is read again after the participants and messages are saved, so the DTO
        // reflects them.
        return toChatDto(chatService.getById(chatId), authContext)
    }

    @Transactional
    fun getOrCreateOneOnOneChat(profileId: ProfileId, authContext: AuthorizationContext): ChatDto =
        getOrCreateOneOnOneChat(ChatId.generate(), profileId, authContext)

    @Transactional
    fun deleteChat(chatId: ChatId, authContext: AuthorizationContext) {
        val chat = chatService.getById(chatId)
        // A one-on-one chat can be deleted by anyone allowed to write in it, a group chat only by
        // someone allowed to manage it.
        when (chat) {
            is OneOnOneChat -> authContext.checkWriteChat(chatId)
            is MultiUserChat -> authContext.checkManageChat(chatId)
        }
        // The chat is marked for deletion, not removed, and the current participants are handed
        // along with the acting profile.
        chatService.markForDeletion(chat, authContext.profileId, chatParticipantService.getParticipants(chatId))
    }

    @Transactional
    fun restoreChat(chatId: ChatId, authContext: AuthorizationContext) {
        authContext.checkRestoreChats()
        // A chat of another tenant is treated like a missing one, so both cases give the same
        // NotFoundException.
        val chat = chatService.findByIdIncludingDeleted(chatId)?.takeIf { it.tenantId == authContext.tenantId }
            ?: throw NotFoundException("Chat $chatId not found")
        // Restoring a chat that is not marked for deletion does nothing, so repeated calls are
        // harmless.
        if (chatService.isMarkedForDeletion(chatId)) {
            chatService.restore(chat)
        }
    }

    @Transactional
    fun markChatAsRead(chatId: ChatId, authContext: AuthorizationContext, readDate: Instant) {
        authContext.checkReadChat(chatId)
        chatReadDateService.markAsRead(chatId, authContext.profileId, readDate)
    }

    @Transactional
    fun markChatAsUnread(chatId: ChatId, authContext: AuthorizationContext) {
        authContext.checkReadChat(chatId)
        chatReadDateService.markAsUnread(chatId, authContext.profileId)
    }

    @Transactional(readOnly = true)
    fun getReadDate(chatId: ChatId, authContext: AuthorizationContext): Instant? {
        authContext.checkReadChat(chatId)
        // Null when the caller has no stored read date for this chat.
        return chatReadDateService.getReadDate(chatId, authContext.profileId)?.readDate
    }

    @Transactional
    fun muteChat(muted: Boolean, chatId: ChatId, authContext: AuthorizationContext): ChatSettingsDto {
        authContext.checkReadChat(chatId)
        return chatSettingsService.muteChat(chatId, authContext.profileId, muted).toChatSettingsDto()
    }

    @Transactional
    fun updateUserGroupChatTitle(chatId: ChatId, title: String, authContext: AuthorizationContext): ChatDto {
        // Loads the chat with read, group type and manage checks, in that order.
        val chat = getMultiUserChatToManage(chatId, authContext)
        val newTitle = title.trim()
        if (newTitle.isEmpty()) {
            throw ValidationException("A group chat needs a title")
        }
        // An unchanged title writes nothing and saves no system message, but a DTO is still
        // returned.
        if (newTitle != chat.title) {
            chatService.update(chat.copy(title = newTitle))
            chatMessageService.saveSystemMessage(
                chatId, authContext.profileId, ChatMessagePayload.ChatTitleChanged(chat.title, newTitle),
            )
        }
        return toChatDto(chatService.getById(chatId), authContext)
    }

    @Transactional
    fun updateChatIcon(chatId: ChatId, icon: MultipartFile, authContext: AuthorizationContext): ChatDto {
        val chat = getMultiUserChatToManage(chatId, authContext)
        // The new file is uploaded first; its drive id then replaces the current icon id.
        return changeIcon(chat, driveService.upload(icon).driveDocumentId, authContext)
    }

    @Transactional
    fun deleteChatIcon(chatId: ChatId, authContext: AuthorizationContext): ChatDto {
        val chat = getMultiUserChatToManage(chatId, authContext)
        // A null icon id clears the icon.
        return changeIcon(chat, null, authContext)
    }

    @Transactional(readOnly = true)
    fun getAttachmentsForChat(
        chatId: ChatId,
        page: Int,
        pageSize: Int,
        attachmentFilter: AttachmentFilter,
        authContext: AuthorizationContext,
    ): Page<ChatMessageAttachmentDto> {
        authContext.checkReadChat(chatId)
        // Attachments are filtered by attachmentFilter and paged without an explicit sort.
        return chatMessageService.findAttachments(chatId, attachmentFilter, PageRequest.of(page, pageSize))
            .map { it.toChatMessageAttachmentDto() }
    }

    private fun getOrCreateOneOnOneChat(chatId: ChatId, otherProfileId: ProfileId, authContext: AuthorizationContext): ChatDto {
        val ownProfileId = authContext.profileId
        if (otherProfileId == ownProfileId) {
            throw ValidationException("A one-on-one chat with oneself is not possible")
        }
        // An existing chat between the two profiles is returned before any create permission or
        // profile checks run.
        val existingChatId = chatParticipantService.findOneOnOneChatId(ownProfileId, otherProfileId)
        if (existingChatId != null) {
            return toChatDto(chatService.getById(existingChatId), authContext)
        }

        // These checks apply only when a new chat has to be created.
        authContext.checkCreateOneOnOneChat()
        authContext.checkReadProfile(otherProfileId)
        profileService.getById(otherProfileId)
        checkChatIdIsFree(chatId)
        val chat = chatService.create(
            CreateChatDto(null, ChatType.ONE_ON_ONE, emptyMap()).toChat(chatId, authContext.tenantId, clock)
        )
        chatParticipantService.setParticipants(
            chat, mapOf(ownProfileId to PermissionType.WRITER, otherProfileId to PermissionType.WRITER),
        )
        // The freshly created chat object is converted directly rather than reloaded.
        return toChatDto(chat, authContext)
    }

    private fun checkChatIdIsFree(chatId: ChatId) {
        if (chatService.exists(chatId)) {
            throw ValidationException("Chat $chatId exists already")
        }
    }

    private fun getMultiUserChatToManage(chatId: ChatId, authContext: AuthorizationContext): MultiUserChat {
        // The read check comes first, so a chat the caller cannot read fails there before its type
        // is revealed.
        authContext.checkReadChat(chatId)
        val chat = chatService.getById(chatId) as? MultiUserChat
            ?: throw ValidationException("Only a group chat has a title and an icon")
        authContext.checkManageChat(chatId)
        return chat
    }

    private fun changeIcon(chat: MultiUserChat, iconId: DriveDocumentId?, authContext: AuthorizationContext): ChatDto {
        // The same icon id, or null on a chat without an icon, changes nothing and saves no system
        // message.
        if (iconId != chat.iconId) {
            chatService.update(chat.copy(iconId = iconId))
            chatMessageService.saveSystemMessage(chat.id, authContext.profileId, ChatMessagePayload.ChatIconChanged)
        }
        return toChatDto(chatService.getById(chat.id), authContext)
    }

    /**
     * Turns a denial into false; only NotAllowedException and NotFoundException are caught, and
     * any other exception still propagates.
     */
    private fun isAllowed(check: () -> Unit): Boolean =
        try {
            check()
            true
        } catch (e: NotAllowedException) {
            false
        } catch (e: NotFoundException) {
            false
        }

    private fun toChatDto(chat: Chat, authContext: AuthorizationContext): ChatDto =
        toChatDtos(listOf(chat), authContext).single()

    private fun toChatDtos(chats: List<Chat>, authContext: AuthorizationContext): List<ChatDto> {
        // Returns early so that no bulk lookups run for an empty page.
        if (chats.isEmpty()) {
            return emptyList()
        }
        val ownProfileId = authContext.profileId
        val chatIds = chats.mapToSet { it.id }

        val readDates = chatReadDateService.getReadDates(chatIds, ownProfileId)
        // Chats the caller has never read map to null, so every chat id has an entry for the
        // unread and mention lookups.
        val readInstants = chatIds.associateWith { readDates[it]?.readDate }
        val unreadCounts = chatMessageService.countUnreadMessages(ownProfileId, readInstants)
        val mentioningChatIds = chatMessageService.findChatIdsMentioningSince(ownProfileId, readInstants)
        val settings = chatSettingsService.getSettings(ownProfileId, chatIds)
        // Only chats that have a last message contribute an id; the messages are converted in one
        // batch and then looked up by id.
        val lastMessages = chatMessageService.findByIds(chats.mapNotNullToSet { it.lastMessageId }).values.toList()
        val lastMessageDtos = chatMessageApplicationService.toChatMessageDtos(lastMessages, authContext.locale)
            .associateBy { it.id }
        val participants = chatParticipantService.getParticipants(chatIds)

        val multiUserChatIds = chats.filterIsInstance<MultiUserChat>().mapToSet { it.id }
        // Allowed actions are computed only for group chats, together with which of them have no
        // writer and which have no manager.
        val allowedActions = authContext.toMultiUserChatsAllowedActions(
            multiUserChatIds = multiUserChatIds,
            chatsWithoutWriter = multiUserChatIds.filterToSet { chatId ->
                participants[chatId].orEmpty().none { it.permissionType >= PermissionType.WRITER }
            },
            chatsWithoutManager = multiUserChatIds.filterToSet { chatId ->
                participants[chatId].orEmpty().none { it.permissionType == PermissionType.MANAGER }
            },
        )
        // For each one-on-one chat, the first participant other than the caller; if there is none,
        // or it is not a ProfileId, ProfileId.DELETED_USER is used.
        val otherProfileIds = chats.filterIsInstance<OneOnOneChat>().associate { chat ->
            chat.id to (participants[chat.id].orEmpty().map { it.participantId }.firstOrNull { it != ownProfileId } as? ProfileId
                ?: ProfileId.DELETED_USER)
        }
        val otherProfiles = profileService.findByIds(otherProfileIds.values.toSet())

        return chats.map { chat ->
            val readDate = readDates[chat.id]
            // Null when the chat has no last message or that message was not found.
            val lastMessage = chat.lastMessageId?.let { lastMessageDtos[it] }
            // Chats without an entry in the unread counts count as 0 unread.
            val unreadCount = unreadCounts[chat.id] ?: 0
            val markedAsUnread = readDate?.markedAsUnread ?: false
            val amIMentioned = chat.id in mentioningChatIds
            // When the caller has no stored settings for this chat, default settings for the chat
            // and profile are used.
            val chatSettings = settings[chat.id] ?: ChatSettings(chat.id, ownProfileId)
            when (chat) {
                is MultiUserChat -> chat.toMultiUserChatDto(
                    allowedActions.getValue(chat.id), lastMessage, unreadCount, markedAsUnread, amIMentioned,
                    chatSettings, readDate?.readDate,
                )
                is OneOnOneChat -> {
                    val otherProfileId = otherProfileIds.getValue(chat.id)
                    chat.toOneOnOneChatDto(
                        otherProfiles[otherProfileId]?.toProfileDto() ?: otherProfileId.toUnknownProfileDto(),
                        lastMessage, unreadCount, markedAsUnread, amIMentioned, chatSettings, readDate?.readDate,
                    )
                }
            }
        }
    }
}
