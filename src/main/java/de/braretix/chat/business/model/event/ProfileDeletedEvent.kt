/*
 * Spring application event carrying the id of a deleted profile.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ProfileDeletedEvent(
    source: Any,
    val profileId: ProfileId,
) : ApplicationEvent(source)
