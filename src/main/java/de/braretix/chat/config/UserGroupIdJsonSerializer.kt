/*
 * Jackson serializer that writes each UserGroupId as the JSON string returned by the injected
 * function, always as a string value.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.UserGroupId

class UserGroupIdJsonSerializer(private val toJson: (UserGroupId) -> String) :
    JsonSerializer<UserGroupId>() {
    override fun serialize(value: UserGroupId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJson(value))
    }
}
