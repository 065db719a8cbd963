/*
 * Jackson deserializer that passes the current token's text to the injected decoding function; any
 * exception that function throws propagates out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.mobile.model.MobileSyncToken

class MobileSyncTokenJsonDeserializer(private val fromJson: (String) -> MobileSyncToken) :
    JsonDeserializer<MobileSyncToken>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): MobileSyncToken = fromJson(p.text)
}
