/*
 * Publishes pub-sub operations to the just.chat.pubSub.operations topic. Each operation is first
 * converted to its Kafka model and then to a JSON string.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.core.JsonProcessingException
import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.kafka.model.KafkaPubSubOperation.Companion.toKafkaPubSubOperation
import de.braretix.chat.model.Id
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.stereotype.Service

/**
 * Sends pub sub operations to Kafka.
 */
@Service
class PubSubOperationKafkaProducer(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
) {
    companion object {
        const val TOPIC = "just.chat.pubSub.operations"
    }

    fun send(nodeId: Id, operation: PubSubOperation) {
        try {
            // The key is the node's canonical id, so all operations for one node share a key. The
            // value is the JSON of the Kafka model.
            val record = ProducerRecord(
                TOPIC,
                nodeId.toCanonicalId(),
                KafkaObjectMapper.writeValueAsString(operation.toKafkaPubSubOperation()),
            )
            kafkaProducer.send(record)
        } catch (e: JsonProcessingException) {
            // A conversion failure surfaces as an unchecked IllegalStateException that carries the
            // operation's string form.
            throw IllegalStateException("Serialization of PubSubOperation $operation failed.", e)
        }
    }

}
