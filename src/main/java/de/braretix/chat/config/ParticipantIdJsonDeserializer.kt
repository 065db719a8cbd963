/*
 * Jackson deserializer that hands the current token's text to the injected function; whatever that
 * function throws propagates out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ParticipantId

class ParticipantIdJsonDeserializer(private val fromJson: (String) -> ParticipantId) :
    JsonDeserializer<ParticipantId>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): ParticipantId = fromJson(p.text)
}
