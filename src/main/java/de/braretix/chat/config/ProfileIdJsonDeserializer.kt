/*
 * Jackson deserializer that passes the current token's text to the injected function; its
 * exceptions propagate out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ProfileId

class ProfileIdJsonDeserializer(private val fromJson: (String) -> ProfileId) :
    JsonDeserializer<ProfileId>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): ProfileId = fromJson(p.text)
}
