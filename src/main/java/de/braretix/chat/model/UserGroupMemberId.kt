/*
 * Identifies one profile's membership in one user group by both ids.
 */
package de.braretix.chat.model

data class UserGroupMemberId(val groupId: UserGroupId, val profileId: ProfileId)
