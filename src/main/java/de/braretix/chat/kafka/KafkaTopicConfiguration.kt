/*
 * Declares Kafka topics as Spring beans, registered only when kafka.create-topics is true or
 * unset. Each topic gets five partitions, a replication factor of one and delete-based cleanup.
 */
package de.braretix.chat.kafka

import org.apache.kafka.clients.admin.NewTopic
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@ConditionalOnProperty(value = ["kafka.create-topics"], havingValue = "true", matchIfMissing = true)
class KafkaTopicConfiguration {

    private fun topicFactory(topic: String, partitions: Int): NewTopic {
        // A replication factor of 1 keeps a single copy of each partition.
        return NewTopic(topic, partitions, 1.toShort()).configs(defaultConfig)
    }

    /**
     * 7 × 24 × 3600 × 1000 = 604800000 ms. It is used for both the delete-marker retention and the
     * segment roll interval.
     */
    private val sevenDaysInMs = "604800000"
    private val defaultConfig = mapOf(
        "delete.retention.ms" to sevenDaysInMs,
        "segment.ms" to sevenDaysInMs,
        "cleanup.policy" to "delete",
    )

    @Bean
    fun pubSubOperationTopic() = topicFactory(
        topic = "just.chat.pubSub.operations",
        partitions = 5,
    )

    @Bean
    fun chatCoreSearchUpdateIndexTopic() = topicFactory(
        topic = "just.chat-service.search.chat.updateIndex",
        partitions = 5,
    )
}
