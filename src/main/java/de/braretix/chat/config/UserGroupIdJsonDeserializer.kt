/*
 * Jackson deserializer that hands the current token's text to the injected function; whatever it
 * throws propagates out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.UserGroupId

class UserGroupIdJsonDeserializer(private val fromJson: (String) -> UserGroupId) :
    JsonDeserializer<UserGroupId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): UserGroupId =
        fromJson(p.text)
}
