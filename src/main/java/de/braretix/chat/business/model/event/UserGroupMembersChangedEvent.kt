/*
 * Spring application event for a user group whose members changed, with the profile ids added and
 * those removed.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import org.springframework.context.ApplicationEvent

class UserGroupMembersChangedEvent(
    source: Any,
    val userGroupId: UserGroupId,
    val addedProfileIds: Set<ProfileId>,
    val removedProfileIds: Set<ProfileId>,
) : ApplicationEvent(source)
