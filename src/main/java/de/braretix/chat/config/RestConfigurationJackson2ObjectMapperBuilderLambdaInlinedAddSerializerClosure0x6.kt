package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.business.model.xmpp.JabberId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x6(private val toJsonSerializer: (JabberId) -> Any?) :
    JsonSerializer<JabberId>() {
    override fun serialize(value: JabberId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJsonSerializer(value) as String)
    }
}
