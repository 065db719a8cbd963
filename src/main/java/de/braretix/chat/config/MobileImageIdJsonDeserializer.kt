/*
 * Jackson deserializer that hands the current token's text to the injected function; any exception
 * from that function propagates out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.mobile.model.MobileImageId

class MobileImageIdJsonDeserializer(private val fromJson: (String) -> MobileImageId) :
    JsonDeserializer<MobileImageId>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): MobileImageId = fromJson(p.text)
}
