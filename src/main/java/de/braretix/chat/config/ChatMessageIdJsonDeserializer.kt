/*
 * Jackson deserializer that hands the current token's text to the injected function, e.g.
 * ChatMessageIdFromJson, and returns the ChatMessageId it builds.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ChatMessageId

class ChatMessageIdJsonDeserializer(private val fromJson: (String) -> ChatMessageId) :
    JsonDeserializer<ChatMessageId>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): ChatMessageId = fromJson(p.text)
}
