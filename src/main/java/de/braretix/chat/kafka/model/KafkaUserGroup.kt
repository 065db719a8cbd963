/*
 * User group record; deleted true makes the listener remove the group.
 */
package de.braretix.chat.kafka.model

import java.util.UUID

data class KafkaUserGroup(
    val id: UUID,
    val tenantId: UUID,
    val name: String,
    val allTenantUsersGroup: Boolean,
    val deleted: Boolean,
)
