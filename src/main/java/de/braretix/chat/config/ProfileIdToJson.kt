/*
 * Writes a ProfileId to JSON as its canonical id text.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ProfileId

internal object ProfileIdToJson :
    (ProfileId) -> String by ProfileId::toCanonicalId
