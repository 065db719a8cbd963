package de.braretix.chat.kafka

import de.braretix.chat.application.XmppApplicationService
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import de.braretix.chat.kafka.model.KafkaPubSubOperation.Companion.toPubSubOperation
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service

/**
 * Carries out the pub sub operations of [PubSubOperationKafkaProducer] against the XMPP server; the record key is the node.
 * An XmppException propagates, so the container's error handler retries the record.
 */
@Service
class PubSubOperationKafkaListener(
    private val xmppApplicationService: XmppApplicationService,
) {
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(PubSubOperationKafkaListener::class.java)
    }

    @KafkaListener(topics = [PubSubOperationKafkaProducer.TOPIC], containerFactory = "pubSubOperationConsumerFactory")
    fun onPubSubOperations(records: List<ConsumerRecord<String, KafkaPubSubOperation?>>) {
        records.forEach { record ->
            val operation = record.value()
            if (operation == null) {
                LOG.warn("Skipping unreadable pub sub operation for node ${record.key()} (offset ${record.offset()}).")
            } else {
                xmppApplicationService.execute(record.key(), operation.toPubSubOperation())
            }
        }
    }
}
