/*
 * A mentioned profile's id and name; profileId is just another name for id.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import java.time.Instant

data class PersonMention(
    val id: ProfileId,
    val name: String,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    val profileId get() = id
}
