/*
 * Writes a UserGroupId to JSON as its canonical id text.
 */
package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

internal object UserGroupIdToJson :
    (UserGroupId) -> String by UserGroupId::toCanonicalId
