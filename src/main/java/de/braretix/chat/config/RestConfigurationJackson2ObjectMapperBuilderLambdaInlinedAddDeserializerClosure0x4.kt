package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.model.ProfileId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x4(private val toJsonDeserializer: (String) -> ProfileId) :
    JsonDeserializer<ProfileId>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): ProfileId = toJsonDeserializer(p.text)
}
