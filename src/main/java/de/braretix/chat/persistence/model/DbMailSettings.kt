/*
 * Maps one row per canonical profile id, storing whether mail delivery is enabled and the instant
 * of the last mail delivery.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant

@Entity
@Table(name = "MailSettings")
data class DbMailSettings(
    @Id
    var profileId: String,
    /* is persisted as null if undefined */
    var mailDeliveryEnabled: Boolean?,
    var lastMailDeliveryDate: Instant?,
) : DbAuditModel()
