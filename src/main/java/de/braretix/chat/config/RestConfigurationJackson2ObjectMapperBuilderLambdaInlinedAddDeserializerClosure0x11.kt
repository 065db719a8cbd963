package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.chat.mobile.model.MobileSyncToken

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x11(private val toJsonDeserializer: (String) -> MobileSyncToken) :
    JsonDeserializer<MobileSyncToken>() {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext,
    ): MobileSyncToken = toJsonDeserializer(p.text)
}
