// Stand-in for the maker's library de.braretix.permission.client (kafka.PermissionItemKafkaProducer):
// writes permission items (key item id, JSON value; null value = deleted) to topic just.permission.items.
package de.braretix.permission.client.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import java.time.Clock
import org.apache.kafka.clients.producer.ProducerRecord

class PermissionItemKafkaProducer(
    private val producer: KafkaCleaningProducer<String, String>,
    private val offsetChecker: PermissionOffsetChecker,
    private val clock: Clock
) {
    fun sendItem(itemId: String, parentItemId: String?) {
        val value = mapOf("itemId" to itemId, "parentItemId" to parentItemId, "updatedAt" to clock.instant().toString())
        send(itemId, MAPPER.writeValueAsString(value))
    }

    fun deleteItem(itemId: String) {
        send(itemId, null)
    }

    private fun send(itemId: String, value: String?) {
        producer.send(ProducerRecord(TOPIC, itemId, value))
    }

    companion object {
        const val TOPIC = "just.permission.items"
        private val MAPPER = ObjectMapper()
    }
}
