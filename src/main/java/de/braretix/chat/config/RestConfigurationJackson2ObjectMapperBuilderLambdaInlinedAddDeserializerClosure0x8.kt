package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.DriveDocumentId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x8(private val toJsonDeserializer: (String) -> DriveDocumentId) :
    JsonDeserializer<DriveDocumentId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentId =
        toJsonDeserializer(p.text)
}
