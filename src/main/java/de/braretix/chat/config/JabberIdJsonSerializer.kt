/*
 * Jackson serializer that writes each JabberId as the JSON string returned by the injected
 * function, so the deserializer must parse that same form.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.business.model.xmpp.JabberId

class JabberIdJsonSerializer(private val toJson: (JabberId) -> String) :
    JsonSerializer<JabberId>() {
    override fun serialize(value: JabberId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJson(value))
    }
}
