/*
 * Turns a chat-creation request into a new business chat. The requested type picks the concrete
 * chat class, and every timestamp comes from a single clock reading.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.TenantId
import java.time.Clock

data class CreateChatDto(
    val title: String?,
    val type: ChatType,
    val participants: Map<ParticipantId, PermissionType>,
) {
    companion object {
        fun CreateChatDto.toChat(chatId: ChatId, tenantId: TenantId, clock: Clock): Chat {
            // One instant fills createdAt, updatedAt, sortDate and readDate, so all four are equal
            // on a new chat.
            val now = clock.instant()
            return when (type) {
                // A one-on-one chat takes no title, so any title in the request is dropped.
                ChatType.ONE_ON_ONE -> OneOnOneChat(
                    id = chatId,
                    tenantId = tenantId,
                    lastAccessedAt = null,
                    createdAt = now,
                    updatedAt = now,
                    sortDate = now,
                    readDate = now,
                )

                // A null title becomes an empty string, while iconId and legalHoldTimestamp start
                // unset.
                ChatType.MULTI_USER_CHAT -> MultiUserChat(
                    id = chatId,
                    title = title ?: "",
                    tenantId = tenantId,
                    iconId = null,
                    createdAt = now,
                    updatedAt = now,
                    legalHoldTimestamp = null,
                    sortDate = now,
                    readDate = now,
                )
            }
        }
    }
}
