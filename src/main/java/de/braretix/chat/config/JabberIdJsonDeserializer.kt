/*
 * Jackson deserializer that passes the current token's text to the injected function; whatever
 * that function throws propagates out of deserialize.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.business.model.xmpp.JabberId

class JabberIdJsonDeserializer(private val fromJson: (String) -> JabberId) :
    JsonDeserializer<JabberId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): JabberId =
        fromJson(p.text)
}
