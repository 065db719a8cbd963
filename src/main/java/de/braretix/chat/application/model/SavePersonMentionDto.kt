/*
 * Input for saving a person mention, turned into the business model with timestamps.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import java.time.Clock

data class SavePersonMentionDto(
    val profileId: ProfileId,
    val name: String,
) {
    companion object {
        fun SavePersonMentionDto.toPersonMention(clock: Clock): PersonMention {
            // The clock is read once, so createdAt and updatedAt are always equal.
            val now = clock.instant()
            return PersonMention(id = profileId, name = name, createdAt = now, updatedAt = now)
        }
    }
}
