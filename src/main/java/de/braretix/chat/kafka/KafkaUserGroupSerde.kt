/*
 * Converts KafkaUserGroup values to and from JSON bytes with the injected ObjectMapper, acting as
 * a BaseSerde for that type.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.kafka.model.KafkaUserGroup

class KafkaUserGroupSerde(
    private val objectMapper: ObjectMapper,
) : BaseSerde<KafkaUserGroup>(KafkaUserGroup::class) {

    override fun serialize(data: KafkaUserGroup): ByteArray = objectMapper.writeValueAsBytes(data)

    /**
     * Parse errors from readValue are not caught here and reach the caller.
     */
    override fun deserialize(data: ByteArray) = objectMapper.readValue(data, object : TypeReference<KafkaUserGroup>() {})
}
