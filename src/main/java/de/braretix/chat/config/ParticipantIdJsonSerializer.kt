/*
 * Jackson serializer that writes each ParticipantId as the JSON string given by the injected
 * function, always as a string value.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.ParticipantId

class ParticipantIdJsonSerializer(private val toJson: (ParticipantId) -> String) :
    JsonSerializer<ParticipantId>() {
    override fun serialize(value: ParticipantId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJson(value))
    }
}
