/*
 * Jackson deserializer for ChatMessageAttachmentId: it reads the current token's text and passes
 * it to the injected function, for instance ChatMessageAttachmentIdFromJson, then returns that
 * result as it is.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.ChatMessageAttachmentId

class ChatMessageAttachmentIdJsonDeserializer(private val fromJson: (String) -> ChatMessageAttachmentId) :
    JsonDeserializer<ChatMessageAttachmentId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatMessageAttachmentId =
        fromJson(p.text)
}
