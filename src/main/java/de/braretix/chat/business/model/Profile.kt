/*
 * Business model of a user profile.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import java.time.Instant

data class Profile(
    val id: ProfileId,
    val email: String?,
    val fullName: String,
    val firstName: String,
    val lastName: String,
    val profileUrl: String?,
    val imageUrl: String,
    val status: ProfileStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    companion object {
        /**
         * Returns the image URL only for ACTIVE profiles and null for any other status, so DTOs
         * hide images of inactive or deleted profiles.
         */
        fun getStatusDependentImageUrl(profile: Profile): String? =
            profile.imageUrl.takeIf { profile.status == ProfileStatus.ACTIVE }
    }
}
