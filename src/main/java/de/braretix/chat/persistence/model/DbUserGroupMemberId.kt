/*
 * Serializable composite key pairing a group id with a profile id; both properties have defaults,
 * so it can be built without arguments.
 */
package de.braretix.chat.persistence.model

import java.io.Serializable

data class DbUserGroupMemberId(
    var groupId: String = "",
    var profileId: String = "",
) : Serializable
