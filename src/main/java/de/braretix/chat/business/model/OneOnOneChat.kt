/*
 * A chat with only the common Chat fields plus optional lastAccessedAt and readDate; syncDate
 * defaults to updatedAt, and the nullable fields default to null.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.TenantId
import java.time.Instant

data class OneOnOneChat(
    override val id: ChatId,
    override val tenantId: TenantId,
    override val sortDate: Instant,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    override val syncDate: Instant = updatedAt,
    override val lastMessageId: ChatMessageId? = null,
    val lastAccessedAt: Instant? = null,
    val readDate: Instant? = null,
) : Chat
