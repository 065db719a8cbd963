/*
 * Jackson serializer that writes each MobileSyncToken as the JSON string returned by the injected
 * function, so the reading side must decode that form.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.mobile.model.MobileSyncToken

class MobileSyncTokenJsonSerializer(private val toJson: (MobileSyncToken) -> String) :
    JsonSerializer<MobileSyncToken>() {
    override fun serialize(value: MobileSyncToken, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJson(value))
    }
}
