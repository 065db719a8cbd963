/*
 * Mobile view of ProfileStatus: DEACTIVATED and BLOCKED both become INACTIVE. A new ProfileStatus
 * value fails compilation until it is mapped here.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ProfileStatus

enum class MobileUserState {
    ACTIVE,
    INACTIVE,
    DELETED;

    companion object {
        fun toMobileUserState(status: ProfileStatus): MobileUserState = when (status) {
            ProfileStatus.ACTIVE -> ACTIVE
            ProfileStatus.DEACTIVATED, ProfileStatus.BLOCKED -> INACTIVE
            ProfileStatus.DELETED -> DELETED
        }
    }
}
