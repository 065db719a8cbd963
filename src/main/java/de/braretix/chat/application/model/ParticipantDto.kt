package de.braretix.chat.application.model

import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PeopleItemType
import de.braretix.chat.model.PermissionType

/**
 * A participant of a chat: a profile (with its [profile]) or a user group; [name] is the full name or the group name.
 */
data class ParticipantDto(
    val id: ParticipantId,
    val type: PeopleItemType,
    val name: String,
    val permissionType: PermissionType,
    val profile: ProfileDto? = null,
)
