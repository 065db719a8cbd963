/*
 * Builds the multi-user variant of the chat view sent to clients. It merges fields stored on a
 * MultiUserChat with values the caller computes, such as allowed actions, unread count and last
 * message.
 */
package de.braretix.chat.application.model

import de.braretix.chat.application.model.ChatSettingsDto.Companion.toChatSettingsDto
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.DriveDocumentId
import java.time.Instant

/**
 * The overridden fields are the ones shared through ChatDto, and iconId belongs only to this
 * variant.
 */
data class MultiUserChatDto(
    override val id: ChatId,
    override val title: String,
    override val allowedActions: AllowedActions,
    override val lastMessage: ChatMessageDto?,
    override val messageUnreadCount: Long,
    override val markedAsUnread: Boolean,
    override val amIMentioned: Boolean,

    val iconId: DriveDocumentId?,

    override val updatedAt: Instant,
    override val sortDate: Instant,
    override val readDate: Instant? = null,
    override val chatSettings: ChatSettingsDto,
) : ChatDto {

    /**
     * The type is derived rather than stored, so it is not a constructor parameter and always
     * matches the class.
     */
    override val type: ChatType
        get() = ChatType.MULTI_USER_CHAT

    companion object {
        /**
         * Arguments are positional and must follow the constructor order. id, title, iconId,
         * updatedAt and sortDate come from the chat, and settings are converted to their DTO.
         * readDate comes from the argument and defaults to null rather than coming from the chat.
         */
        fun MultiUserChat.toMultiUserChatDto(
            allowedActions: AllowedActions,
            lastMessage: ChatMessageDto?,
            messageUnreadCount: Long,
            markedAsUnread: Boolean,
            amIMentioned: Boolean,
            chatSettings: ChatSettings,
            readDate: Instant? = null,
        ): MultiUserChatDto = MultiUserChatDto(
            id,
            title,
            allowedActions,
            lastMessage,
            messageUnreadCount,
            markedAsUnread,
            amIMentioned,
            iconId,
            updatedAt,
            sortDate,
            readDate,
            chatSettings.toChatSettingsDto(),
        )
    }
}
