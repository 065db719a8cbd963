// Stand-in for the maker's library de.braretix.kafka.client (KafkaCleaningProducerImpl).
// Only sending and closing are used by the service; consumerFactory is kept as the library takes it.
package de.braretix.kafka.client

import java.util.Properties
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer

class KafkaCleaningProducerImpl<K, V>(
    private val producer: Producer<K, V>,
    val consumerFactory: (TopicPartition) -> Consumer<K, V>
) : KafkaCleaningProducer<K, V> {

    override fun send(record: ProducerRecord<K, V>): RecordMetadata = producer.send(record).get()

    override fun close() {
        producer.close()
    }

    companion object {
        fun createStringConsumer(topicPartition: TopicPartition, config: Properties): Consumer<String, String> =
            KafkaConsumer(config, StringDeserializer(), StringDeserializer()).apply { assign(listOf(topicPartition)) }
    }
}
