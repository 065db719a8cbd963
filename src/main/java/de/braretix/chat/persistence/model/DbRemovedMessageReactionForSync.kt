/*
 * JPA entity that records a removed message reaction for sync. Its key is DbReactionId, whose
 * property names and types these two @Id fields match.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "RemovedMessageReactionForSync")
@IdClass(DbReactionId::class)
data class DbRemovedMessageReactionForSync(
    @Id var messageId: UUID,
    @Id var profileId: String,
) : DbAuditModel()
