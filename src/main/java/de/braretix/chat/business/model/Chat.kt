/*
 * Common read view of every chat kind. lastMessageId may be null, and the sort, sync, creation and
 * update instants are kept apart.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.TenantId
import java.time.Instant

sealed interface Chat {
    val id: ChatId
    val tenantId: TenantId
    val lastMessageId: ChatMessageId?
    val sortDate: Instant
    val syncDate: Instant
    val createdAt: Instant
    val updatedAt: Instant
}
