/*
 * Chat DTO for a one-on-one chat as the caller sees it: participant is the other person, and the
 * title comes from that person's full name. Allowed actions default to the fixed one-on-one set
 * and readDate defaults to null. The extension below builds it from a OneOnOneChat plus per-caller
 * values computed elsewhere.
 */
package de.braretix.chat.application.model

import de.braretix.chat.application.model.AllowedActions.Companion.DEFAULT_ONE_ON_ONE_ALLOWED_ACTIONS
import de.braretix.chat.application.model.ChatSettingsDto.Companion.toChatSettingsDto
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import java.time.Instant

data class OneOnOneChatDto(
    override val id: ChatId,
    /** The other participant. */
    val participant: ProfileDto,
    override val allowedActions: AllowedActions = DEFAULT_ONE_ON_ONE_ALLOWED_ACTIONS,
    override val lastMessage: ChatMessageDto?,
    override val messageUnreadCount: Long,
    override val markedAsUnread: Boolean,
    override val amIMentioned: Boolean,
    override val updatedAt: Instant,
    override val sortDate: Instant,
    override val readDate: Instant? = null,
    override val chatSettings: ChatSettingsDto,
) : ChatDto {

    /**
     * The title is derived on each read, so a placeholder from toUnknownProfileDto yields an empty
     * title.
     */
    override val title: String
        get() = participant.fullName

    override val type: ChatType
        get() = ChatType.ONE_ON_ONE

    companion object {
        /**
         * Only id, updatedAt and sortDate come from the chat. Everything else is passed in, the
         * settings are converted, and allowedActions always takes its default.
         */
        fun OneOnOneChat.toOneOnOneChatDto(
            participant: ProfileDto,
            lastMessage: ChatMessageDto?,
            messageUnreadCount: Long,
            markedAsUnread: Boolean,
            amIMentioned: Boolean,
            chatSettings: ChatSettings,
            readDate: Instant? = null,
        ) = OneOnOneChatDto(
            id = id,
            participant = participant,
            lastMessage = lastMessage,
            messageUnreadCount = messageUnreadCount,
            markedAsUnread = markedAsUnread,
            amIMentioned = amIMentioned,
            updatedAt = updatedAt,
            sortDate = sortDate,
            readDate = readDate,
            chatSettings = chatSettings.toChatSettingsDto(),
        )
    }
}
