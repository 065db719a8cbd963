/*
 * Jackson serializer that writes a ChatId as a JSON string, with the text produced by the injected
 * function, such as ChatIdToJson.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.ChatId

class ChatIdJsonSerializer(private val toJson: (ChatId) -> String) : JsonSerializer<ChatId>() {
    override fun serialize(value: ChatId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJson(value))
    }
}
