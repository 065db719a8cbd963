/*
 * Jackson serializer that writes each MobileImageId as the JSON string given by the injected
 * function, always as a string value.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.mobile.model.MobileImageId

class MobileImageIdJsonSerializer(private val toJson: (MobileImageId) -> String) :
    JsonSerializer<MobileImageId>() {
    override fun serialize(value: MobileImageId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJson(value))
    }
}
