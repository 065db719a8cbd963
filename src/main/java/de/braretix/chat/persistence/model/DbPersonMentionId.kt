/*
 * Composite key for a mention: one row per message and profile.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Embeddable
import java.util.UUID

@Embeddable
data class DbPersonMentionId(val messageId: UUID, val profileId: String)
