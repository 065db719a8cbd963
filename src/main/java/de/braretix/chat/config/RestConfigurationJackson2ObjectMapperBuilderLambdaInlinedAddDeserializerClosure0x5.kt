package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.UserGroupId

class RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x5(private val toJsonDeserializer: (String) -> UserGroupId) :
    JsonDeserializer<UserGroupId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): UserGroupId =
        toJsonDeserializer(p.text)
}
