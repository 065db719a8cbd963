package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.ChatMessageAttachmentId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x7(private val toJsonSerializer: (ChatMessageAttachmentId) -> Any?) :
    JsonSerializer<ChatMessageAttachmentId>() {
    override fun serialize(
        value: ChatMessageAttachmentId,
        gen: JsonGenerator,
        serializers: SerializerProvider
    ) {
        gen.writeString(toJsonSerializer(value) as String)
    }
}
