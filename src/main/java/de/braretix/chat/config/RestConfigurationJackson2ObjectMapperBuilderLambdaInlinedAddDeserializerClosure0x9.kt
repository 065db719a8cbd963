package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.DriveDocumentVersionId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x9(private val toJsonDeserializer: (String) -> DriveDocumentVersionId) :
    JsonDeserializer<DriveDocumentVersionId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentVersionId =
        toJsonDeserializer(p.text)
}
