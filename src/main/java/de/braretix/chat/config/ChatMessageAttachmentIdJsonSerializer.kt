/*
 * Jackson serializer that writes a ChatMessageAttachmentId as one JSON string, with the text
 * coming from the injected function such as ChatMessageAttachmentIdToJson, so the wire format is
 * set by whichever function is chosen.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.ChatMessageAttachmentId

class ChatMessageAttachmentIdJsonSerializer(private val toJson: (ChatMessageAttachmentId) -> String) :
    JsonSerializer<ChatMessageAttachmentId>() {
    override fun serialize(
        value: ChatMessageAttachmentId,
        gen: JsonGenerator,
        serializers: SerializerProvider
    ) {
        gen.writeString(toJson(value))
    }
}
