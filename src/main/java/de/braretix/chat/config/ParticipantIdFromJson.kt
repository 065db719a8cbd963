/*
 * Parses a JSON string into a ParticipantId through the companion's fromCanonicalId.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

internal class ParticipantIdFromJson(receiver: ParticipantId.Companion) :
    (String) -> ParticipantId by receiver::fromCanonicalId
