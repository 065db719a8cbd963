/*
 * A chat message whose meaning lies in its payload; the author is the acting profile, whom the
 * localized text names first where the wording uses it.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class SystemMessage(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val author: ProfileId,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val payload: ChatMessagePayload,
) : ChatMessage
