/*
 * Jackson serializer that writes each ProfileId as the JSON string returned by the injected
 * function, always as a string value.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.ProfileId

class ProfileIdJsonSerializer(private val toJson: (ProfileId) -> String) :
    JsonSerializer<ProfileId>() {
    override fun serialize(value: ProfileId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJson(value))
    }
}
