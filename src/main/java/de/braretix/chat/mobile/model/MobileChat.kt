package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonFormat.Shape.NUMBER
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.mobile.model.MobileChatType.Companion.toMobileChatType
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.ParticipantId
import java.time.Instant

data class MobileChat(
    val id: ChatId,
    val type: MobileChatType,
    val title: String?,
    val iconId: DriveDocumentId?,
    val participantIds: Set<ParticipantId>,
    val lastMessageId: ChatMessageId?,
    val actions: Set<MobileAction>,
    @get:JsonFormat(shape = NUMBER)
    val createDate: Instant,
    @get:JsonFormat(shape = NUMBER)
    val sortDate: Instant,
    @get:JsonFormat(shape = NUMBER)
    val modifyDate: Instant,
) {
    companion object {
        fun Chat.toMobileChat(participantIds: Set<ParticipantId>, actions: Set<MobileAction>) = MobileChat(
            id = id,
            type = toMobileChatType(),
            title = when (this) {
                is MultiUserChat -> title
                is OneOnOneChat -> null
            },
            iconId = when (this) {
                is MultiUserChat -> iconId
                is OneOnOneChat -> null
            },
            participantIds = participantIds,
            lastMessageId = lastMessageId,
            actions = actions,
            createDate = createdAt,
            sortDate = sortDate,
            modifyDate = updatedAt,
        )
    }
}
