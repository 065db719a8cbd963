package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.DriveDocumentId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x8(private val toJsonSerializer: (DriveDocumentId) -> Any?) :
    JsonSerializer<DriveDocumentId>() {
    override fun serialize(value: DriveDocumentId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJsonSerializer(value) as String)
    }
}
