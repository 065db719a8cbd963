package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.DriveDocumentVersionId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x9(private val toJsonSerializer: (DriveDocumentVersionId) -> Any?) :
    JsonSerializer<DriveDocumentVersionId>() {
    override fun serialize(
        value: DriveDocumentVersionId,
        gen: JsonGenerator,
        serializers: SerializerProvider
    ) {
        gen.writeString(toJsonSerializer(value) as String)
    }
}
