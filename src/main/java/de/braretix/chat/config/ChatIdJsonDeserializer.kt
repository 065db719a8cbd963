/*
 * Jackson deserializer that hands the current token's text to the injected function, such as
 * ChatIdFromJson, and returns the ChatId it builds.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ChatId

class ChatIdJsonDeserializer(private val fromJson: (String) -> ChatId) :
    JsonDeserializer<ChatId>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): ChatId = fromJson(p.text)
}
