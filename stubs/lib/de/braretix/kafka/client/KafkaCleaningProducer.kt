// Stand-in for the maker's library de.braretix.kafka.client (KafkaCleaningProducer).
package de.braretix.kafka.client

import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata

interface KafkaCleaningProducer<K, V> {
    /** Writes the record and waits until the broker has it. */
    fun send(record: ProducerRecord<K, V>): RecordMetadata

    fun close()
}
