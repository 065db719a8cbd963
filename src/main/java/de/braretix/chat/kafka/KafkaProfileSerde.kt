/*
 * Converts KafkaProfile values to and from JSON bytes with the injected ObjectMapper, acting as a
 * BaseSerde for that type.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.kafka.model.KafkaProfile

class KafkaProfileSerde(
    private val objectMapper: ObjectMapper,
) : BaseSerde<KafkaProfile>(KafkaProfile::class) {
    override fun serialize(data: KafkaProfile): ByteArray = objectMapper.writeValueAsBytes(data)

    /**
     * Parse errors from readValue are not caught here and reach the caller.
     */
    override fun deserialize(data: ByteArray) = objectMapper.readValue(data, object : TypeReference<KafkaProfile>() {})
}
