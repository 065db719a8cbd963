package de.braretix.chat.persistence.model

import de.braretix.chat.model.PermissionType
import java.time.Instant
import java.util.UUID

/**
 * Projection of a chat participant row, e.g. for JPQL constructor expressions.
 */
data class DbChatParticipantDto(
    val chatId: UUID,
    val participantId: String,
    val permissionType: PermissionType,
    val createdAt: Instant?,
    val updatedAt: Instant?,
)
