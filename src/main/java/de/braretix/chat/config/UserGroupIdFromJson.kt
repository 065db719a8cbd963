/*
 * Parses a JSON string into a UserGroupId through the companion's fromCanonicalId.
 */
package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

internal class UserGroupIdFromJson(
    receiver: UserGroupId.Companion,
) : (String) -> UserGroupId by receiver::fromCanonicalId
