// Stand-in for the maker's library de.braretix.notificationclient (NotificationKafkaProducer):
// writes the notification as JSON (key: its id) to topic just.notifications.
package de.braretix.notificationclient

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.model.Notification
import org.apache.kafka.clients.producer.ProducerRecord

class NotificationKafkaProducer(private val producer: KafkaCleaningProducer<String, String>) : NotificationProducer {

    override fun dispatchNotification(notification: Notification) {
        val value = with(notification) {
            mapOf(
                "id" to id.toString(),
                "tenantId" to tenantId.toString(),
                "appId" to appId,
                "title" to title,
                "text" to text,
                "type" to type.name,
                "localizedTitle" to localizedTitle.mapKeys { it.key.toLanguageTag() },
                "localizedText" to localizedText.mapKeys { it.key.toLanguageTag() },
                "receivers" to receivers.sorted(),
                "excludedReceivers" to excludedReceivers.sorted(),
                "payload" to payload
            )
        }
        producer.send(ProducerRecord(TOPIC, notification.id.toString(), MAPPER.writeValueAsString(value)))
    }

    companion object {
        const val TOPIC = "just.notifications"
        private val MAPPER = ObjectMapper()
    }
}
