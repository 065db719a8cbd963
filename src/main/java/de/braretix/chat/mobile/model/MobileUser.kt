/*
 * Maps a business Profile to the user shape sent to mobile clients, choosing the image from the
 * profile's status and converting that status to a mobile state.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class MobileUser(
  val id: ProfileId,
  val name: String,
  val imageId: MobileImageId,
  val state: MobileUserState,
  val chattable: Boolean,
  @get:JsonFormat(shape = JsonFormat.Shape.NUMBER) val modifyDate: Instant,
) {

  companion object {
    fun Profile.toMobileUser(name: String, chattable: Boolean): MobileUser {
      return MobileUser(
          id = this.id,
          name = name,
          imageId = MobileImageId.toMobileImageId(Profile.getStatusDependentImageUrl(this)),
          state = MobileUserState.toMobileUserState(this.status),
          chattable = chattable,
          modifyDate = this.updatedAt,
      )
    }
  }
}
