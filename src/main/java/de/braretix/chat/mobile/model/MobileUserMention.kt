/*
 * Mention exchanged with mobile clients. toPersonMention stamps createdAt and updatedAt with one
 * clock instant, and toMobileUserMention drops both timestamps.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import java.time.Clock

data class MobileUserMention(
    val userId: ProfileId,
    val name: String,
) {
    companion object {
        fun MobileUserMention.toPersonMention(clock: Clock): PersonMention {
            val now = clock.instant()
            return PersonMention(id = userId, name = name, createdAt = now, updatedAt = now)
        }

        fun PersonMention.toMobileUserMention() = MobileUserMention(userId = id, name = name)
    }
}
