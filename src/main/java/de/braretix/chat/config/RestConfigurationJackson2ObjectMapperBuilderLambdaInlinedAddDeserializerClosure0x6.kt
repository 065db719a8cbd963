package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.business.model.xmpp.JabberId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x6(private val toJsonDeserializer: (String) -> JabberId) :
    JsonDeserializer<JabberId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): JabberId =
        toJsonDeserializer(p.text)
}
