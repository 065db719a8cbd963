/*
 * Builds the Kafka listener container factories and the single string producer bean. Every
 * listener container factory bean is built by defaultKafkaListenerContainerFactory. That method
 * starts from defaultConsumerConfig, optionally overrides the poll size and fetch wait, switches
 * on batch listening, and wraps both deserializers in ErrorHandlingDeserializer. It also retries
 * failed batches with exponential backoff for up to one hour. @DependsOn makes Spring create this
 * configuration only after the liquibase bean, so consumers are not built before the migrations
 * have run.
 */
package de.braretix.chat.kafka

import de.braretix.chat.kafka.model.KafkaProfile
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import de.braretix.chat.kafka.model.KafkaUserGroup
import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl

import java.time.Duration
import java.util.Properties

import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.ExponentialBackOff

@Configuration
@DependsOn("liquibase")
class KafkaConfiguration(
    @Value("\${spring.kafka.bootstrap-servers}") private val bootstrapServers: String,
    @Value("\${kafka.consumer-max-chunk-size:100}") private val defaultMaxChunkSize: Int
) {

    /**
     * Common index updates default to polls of up to 100 records and a 500 ms fetch wait. Both
     * values can be overridden by property.
     */
    @Bean
    fun commonCoreSearchUpdateIndexConsumerFactory(
        @Value("\${kafka.update-search-index.common.chunk-size:100}") maxChunkSize: Int,
        @Value("\${kafka.update-search-index.common.timeout:500}") maxTimeout: Int,
    ): ConcurrentKafkaListenerContainerFactory<String, String> {
        return defaultKafkaListenerContainerFactory(
            groupId = "just.chat-service.search.common.updateIndexConsumer",
            keyDeserializer = StringDeserializer(),
            valueDeserializer = StringDeserializer(),
            maxChunkSize = maxChunkSize,
            maxTimeout = maxTimeout
        )
    }

    /**
     * Chat index updates default to a smaller chunk than the common index, 10 records per poll,
     * with the same 500 ms fetch wait.
     */
    @Bean
    fun chatCoreSearchUpdateIndexConsumerFactory(
        @Value("\${kafka.update-search-index.chat.chunk-size:10}") maxChunkSize: Int,
        @Value("\${kafka.update-search-index.chat.timeout:500}") maxTimeout: Int
    ): ConcurrentKafkaListenerContainerFactory<String, String> = defaultKafkaListenerContainerFactory(
        groupId = "just.chat-service.search.chat.updateIndexConsumer",
        keyDeserializer = StringDeserializer(),
        valueDeserializer = StringDeserializer(),
        maxChunkSize = maxChunkSize,
        maxTimeout = maxTimeout
    )

    /**
     * With maxChunkSize 1 each poll returns at most one record, so every batch holds a single
     * pub-sub operation. No timeout is passed, so the client's default fetch wait applies.
     */
    @Bean
    fun pubSubOperationConsumerFactory(): ConcurrentKafkaListenerContainerFactory<String, KafkaPubSubOperation> =
        defaultKafkaListenerContainerFactory(
            groupId = "just.chat-service.pubSubOperationConsumer",
            keyDeserializer = StringDeserializer(),
            valueDeserializer = KafkaPubSubOperationSerde(KafkaObjectMapper),
            maxChunkSize = 1
        )

    /**
     * No chunk size is passed, so max.poll.records stays at defaultMaxChunkSize, which is 100
     * unless kafka.consumer-max-chunk-size is set.
     */
    @Bean
    fun profileConsumerFactory(): ConcurrentKafkaListenerContainerFactory<String, KafkaProfile> =
        defaultKafkaListenerContainerFactory(
            groupId = "just.chat-service.profileConsumer",
            keyDeserializer = StringDeserializer(),
            valueDeserializer = KafkaProfileSerde(KafkaObjectMapper)
        )

    @Bean
    fun userGroupConsumerFactory(): ConcurrentKafkaListenerContainerFactory<String, KafkaUserGroup> =
        defaultKafkaListenerContainerFactory(
            groupId = "just.chat-service.userGroupConsumer",
            keyDeserializer = StringDeserializer(),
            valueDeserializer = KafkaUserGroupSerde(KafkaObjectMapper)
        )

    /**
     * Values stay raw strings here, unlike the profile and user-group factories, which use typed
     * serdes.
     */
    @Bean
    fun userGroupMembersConsumerFactory(): ConcurrentKafkaListenerContainerFactory<String, String> =
        defaultKafkaListenerContainerFactory(
            groupId = "just.chat-service.userGroupMembersConsumer",
            keyDeserializer = StringDeserializer(),
            valueDeserializer = StringDeserializer()
        )

    @Bean(KAFKA_STRING_PRODUCER, destroyMethod = "close")
    fun createStringProducer(): KafkaCleaningProducer<String, String> {
        // Spring calls close on this bean at shutdown. Each consumer built for a TopicPartition
        // gets defaultConsumerConfig(null), so it carries no group.id.
        return KafkaCleaningProducerImpl<String, String>(
            producer = ClosingKafkaProducer(defaultProducerConfig()),
            consumerFactory = { topicPartition: TopicPartition ->
                KafkaCleaningProducerImpl.createStringConsumer(topicPartition, defaultConsumerConfig(null))
            }
        )
    }

    /**
     * With auto commit off, offsets are committed explicitly rather than on a timer. A group
     * without a stored offset starts from the earliest record. group.id is set only for a non-null
     * id.
     */
    private fun defaultConsumerConfig(groupId: String?) = Properties().apply {
        put("bootstrap.servers", bootstrapServers)
        put("enable.auto.commit", "false")
        put("auto.offset.reset", "earliest")
        put("max.poll.records", defaultMaxChunkSize)
        groupId?.let { put("group.id", groupId) }
    }

    /**
     * acks=all waits for all in-sync replicas, and retries=0 means a failed send is not resent by
     * the client. Batches are capped at 16384 bytes with a 1 ms linger, in front of a
     * 33554432-byte (32 MiB) buffer.
     */
    private fun defaultProducerConfig() = Properties().apply {
        put("bootstrap.servers", bootstrapServers)
        put("acks", "all")
        put("retries", 0)
        put("batch.size", 16384)
        put("linger.ms", 1)
        put("buffer.memory", 33554432)
    }

    /**
     * The optional limits are nullable so that callers which omit them keep the values from
     * defaultConsumerConfig.
     */
    private fun <K, V> defaultKafkaListenerContainerFactory(
        groupId: String,
        keyDeserializer: Deserializer<K>,
        valueDeserializer: Deserializer<V>,
        maxChunkSize: Int? = null,
        maxTimeout: Int? = null
    ): ConcurrentKafkaListenerContainerFactory<K, V> {
        val factory = ConcurrentKafkaListenerContainerFactory<K, V>()
        // A failing batch is retried with growing delays until one hour has elapsed in total,
        // after which DefaultErrorHandler stops retrying it.
        val exponentialBackOff = ExponentialBackOff().apply {
            maxElapsedTime = Duration.ofHours(1).toMillis()
        }
        @Suppress("UNCHECKED_CAST")
        val config = defaultConsumerConfig(groupId) as MutableMap<String, Any?>
        // let also keeps nulls out, which Hashtable would reject. For example, maxChunkSize 10
        // replaces the default 100 records per poll with 10.
        maxChunkSize?.let { config["max.poll.records"] = it }
        maxTimeout?.let { config["fetch.max.wait.ms"] = it }
        // In batch mode the listener receives each poll's records as one list, so max.poll.records
        // bounds the batch size.
        factory.isBatchListener = true
        factory.setCommonErrorHandler(
            DefaultErrorHandler(exponentialBackOff)
        )
        // ErrorHandlingDeserializer turns a record that cannot be deserialized into an error
        // passed to the error handler, instead of an exception thrown from every poll.
        factory.setConsumerFactory(
            DefaultKafkaConsumerFactory(
                config,
                ErrorHandlingDeserializer(keyDeserializer),
                ErrorHandlingDeserializer(valueDeserializer)
            )
        )

        return factory
    }

    /**
     * A KafkaProducer with String serializers for both key and value; only the no-argument close
     * behaves differently.
     */
    class ClosingKafkaProducer(properties: Properties) : KafkaProducer<String, String>(
        properties,
        StringSerializer(),
        StringSerializer()
    ) {
        // Bounds the time spent flushing pending records on shutdown
        override fun close() {
            super.close(Duration.ofMinutes(1))
        }
    }

    companion object {
        const val KAFKA_STRING_PRODUCER = "KAFKA_STRING_PRODUCER"
    }
}
