package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.ChatMessageAttachmentId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x7(private val toJsonDeserializer: (String) -> ChatMessageAttachmentId) :
    JsonDeserializer<ChatMessageAttachmentId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatMessageAttachmentId =
        toJsonDeserializer(p.text)
}
