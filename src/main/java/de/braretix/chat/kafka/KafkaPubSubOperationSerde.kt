/*
 * Converts KafkaPubSubOperation values to and from JSON bytes with the injected ObjectMapper.
 * Reading is lenient: a record that cannot be parsed is logged and becomes null instead of
 * failing.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.text.Charsets

class KafkaPubSubOperationSerde(
    private val objectMapper: ObjectMapper,
) : BaseSerde<KafkaPubSubOperation>(KafkaPubSubOperation::class) {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(KafkaPubSubOperationSerde::class.java)
    }

    override fun serialize(data: KafkaPubSubOperation): ByteArray = objectMapper.writeValueAsBytes(data)

    override fun deserialize(data: ByteArray): KafkaPubSubOperation? {
        try {
            return objectMapper.readValue(data, object : TypeReference<KafkaPubSubOperation>() {})
        } catch (e: Throwable) {
            LOG.error("Failed to deserialize to KafkaPubSubOperation - record was '${data.toString(Charsets.UTF_8)}'. Skipping...", e)
            return null
        }
    }

}
