/*
 * Profile record read by ProfileKafkaListener; its three flags become a ProfileStatus, and only
 * email and profileUrl may be null.
 */
package de.braretix.chat.kafka.model

import java.util.UUID

data class KafkaProfile(
    val id: Long,
    val tenantId: UUID,
    val email: String?,
    val fullName: String,
    val firstName: String,
    val lastName: String,
    val profileUrl: String?,
    val imageUrl: String,
    val active: Boolean,
    val blocked: Boolean,
    val deleted: Boolean,
)
