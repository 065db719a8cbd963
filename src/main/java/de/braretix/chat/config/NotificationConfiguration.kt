/*
 * Exposes a NotificationProducer bean backed by NotificationKafkaProducer, which sends through the
 * injected string-keyed KafkaCleaningProducer.
 */
package de.braretix.chat.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.NotificationKafkaProducer
import de.braretix.notificationclient.NotificationProducer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class NotificationConfiguration(val kafkaCleaningProducer: KafkaCleaningProducer<String, String>) {
    @Bean
    fun notificationProducer(): NotificationProducer = NotificationKafkaProducer(kafkaCleaningProducer)
}
