/*
 * A chat with a title and optional icon beside the common Chat fields; syncDate defaults to
 * updatedAt, while lastMessageId, legalHoldTimestamp and readDate default to null.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.TenantId
import java.time.Instant

data class MultiUserChat(
    override val id: ChatId,
    val title: String,
    override val tenantId: TenantId,
    val iconId: DriveDocumentId?,
    override val sortDate: Instant,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    override val syncDate: Instant = updatedAt,
    override val lastMessageId: ChatMessageId? = null,
    val legalHoldTimestamp: Instant? = null,
    val readDate: Instant? = null,
) : Chat
