/*
 * Jackson serializer that writes a ChatMessageId as a JSON string, with the text coming from the
 * injected function, e.g. ChatMessageIdToJson.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.ChatMessageId

class ChatMessageIdJsonSerializer(private val toJson: (ChatMessageId) -> String) :
    JsonSerializer<ChatMessageId>() {
    override fun serialize(value: ChatMessageId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJson(value))
    }
}
