/*
 * A Spring application event announcing a profile status change, carrying the profile id and the
 * old and new status.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.ProfileStatus.Companion.active
import de.braretix.chat.model.ProfileStatus.Companion.deactivated
import org.springframework.context.ApplicationEvent

class ProfileUpdatedEvent(
    source: Any,
    final val profileId: ProfileId,
    final val oldStatus: ProfileStatus?,
    final val newStatus: ProfileStatus
) : ApplicationEvent(source) {

    /**
     * True only for a switch between active and deactivated in either direction; a null oldStatus
     * yields false.
     */
    fun isActivationUpdate() = oldStatus?.let { oldStatus ->
        oldStatus.active && newStatus.deactivated || oldStatus.deactivated && newStatus.active
    } ?: false
}
