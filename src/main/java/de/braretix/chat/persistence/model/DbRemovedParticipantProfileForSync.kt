/*
 * JPA entity that records a profile removed from a chat, for sync. Its id defaults to a random
 * UUID.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "RemovedParticipantProfileForSync")
data class DbRemovedParticipantProfileForSync(
    @Id var id: UUID = UUID.randomUUID(),

    var profileId: String,
    var chatId: UUID,
) : DbAuditModel() {
    /**
     * Exposes only chatId, so a query can return just that value.
     */
    interface ChatIdProjection {
        val chatId: UUID
    }
}
