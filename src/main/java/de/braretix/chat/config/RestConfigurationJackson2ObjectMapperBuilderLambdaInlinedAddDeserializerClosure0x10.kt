package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.mobile.model.MobileImageId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x10(private val toJsonDeserializer: (String) -> MobileImageId) :
    JsonDeserializer<MobileImageId>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): MobileImageId = toJsonDeserializer(p.text)
}
