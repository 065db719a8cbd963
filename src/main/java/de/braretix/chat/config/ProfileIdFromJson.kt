/*
 * Parses a JSON string into a ProfileId through the companion's fromCanonicalId.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ProfileId

internal class ProfileIdFromJson(receiver: ProfileId.Companion) :
    (String) -> ProfileId by receiver::fromCanonicalId
