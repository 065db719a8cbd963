/*
 * Outward view of a profile, plus a placeholder for profile ids that do not resolve.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus

data class ProfileDto(
    val id: ProfileId,
    val fullName: String,
    val firstName: String,
    val lastName: String,
    val imageUrl: String?,
    val profileUrl: String?,
    val status: ProfileStatus,
) {
    companion object {
        /**
         * imageUrl goes through getStatusDependentImageUrl, so only active profiles show an image.
         */
        fun Profile.toProfileDto() = ProfileDto(
            id = id,
            fullName = fullName,
            firstName = firstName,
            lastName = lastName,
            imageUrl = Profile.getStatusDependentImageUrl(this),
            profileUrl = profileUrl,
            status = status,
        )

        /**
         * A placeholder with empty names, no URLs and status DELETED, for ids whose profile cannot
         * be loaded.
         */
        fun ProfileId.toUnknownProfileDto() = ProfileDto(
            id = this,
            fullName = "",
            firstName = "",
            lastName = "",
            imageUrl = null,
            profileUrl = null,
            status = ProfileStatus.DELETED,
        )
    }
}
