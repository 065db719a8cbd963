/*
 * Lets one object serve as a Kafka Serde, Serializer and Deserializer at once, so subclasses only
 * convert non-null values to and from bytes. The topic-aware overrides pass null through
 * untouched. They rethrow Jackson and IO failures as IllegalStateException or
 * IllegalArgumentException, naming the target type.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.core.JsonProcessingException

import java.io.IOException

import kotlin.reflect.KClass

import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer

abstract class BaseSerde<T : Any>(private val type: KClass<T>) : Serde<T>, Serializer<T>, Deserializer<T> {

    /**
     * Only ever called with non-null data. A JsonProcessingException thrown here surfaces to Kafka
     * as IllegalStateException.
     */
    protected abstract fun serialize(data: T): ByteArray

    protected abstract fun deserialize(data: ByteArray): T?

    override fun serialize(topic: String?, data: T?): ByteArray? =
        try {
            data?.let { serialize(it) }
        } catch (e: JsonProcessingException) {
            throw IllegalStateException("Failed to serialize $type", e)
        }

    override fun deserialize(topic: String?, data: ByteArray?): T? =
        try {
            // Any IOException, which includes Jackson parse errors, is reported as
            // IllegalArgumentException.
            data?.let { deserialize(it) }
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to $type", e)
        }

    /**
     * The serializer and the deserializer are both this same instance, so they share any state a
     * subclass keeps.
     */
    override fun deserializer(): Deserializer<T> = this

    override fun serializer(): Serializer<T> = this

    override fun configure(configs: Map<String, *>?, isKey: Boolean) = Unit

    override fun close() = Unit
}
