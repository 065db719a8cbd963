/*
 * A user-group membership reduced to its id and timestamps.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.UserGroupMemberId
import java.time.Instant

data class UserGroupMember(
    val id: UserGroupMemberId,
    val createdAt: Instant,
    val updatedAt: Instant,
)
