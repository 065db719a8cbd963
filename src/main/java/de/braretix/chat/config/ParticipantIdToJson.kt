/*
 * Writes a ParticipantId to JSON as its canonical id text.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

internal object ParticipantIdToJson : (ParticipantId) -> String by ParticipantId::toCanonicalId
