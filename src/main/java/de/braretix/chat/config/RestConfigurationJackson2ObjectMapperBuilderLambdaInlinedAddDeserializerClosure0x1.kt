package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ParticipantId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x1(private val toJsonDeserializer: (String) -> ParticipantId) :
    JsonDeserializer<ParticipantId>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): ParticipantId = toJsonDeserializer(p.text)
}
