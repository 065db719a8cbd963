/*
 * A single shared Jackson mapper for Kafka values. It adds Kotlin and java.time support, writes
 * dates as ISO strings rather than numbers, and ignores unknown JSON properties. Every Id is
 * written as its toCanonicalId string. Only ProfileId, ChatMessageId and SearchId are read back
 * from such strings, each through its own parse function.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.Id
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchId

/**
 * The [ObjectMapper] of Kafka records: ids are written as their canonical id.
 */
object KafkaObjectMapper : ObjectMapper() {
    init {
        registerModule(KotlinModule.Builder().build())
        registerModule(JavaTimeModule())
        registerModule(
            SimpleModule()
                .addSerializer(Id::class.java, CanonicalIdSerializer)
                .addDeserializer(ProfileId::class.java, canonicalIdDeserializer(ProfileId::fromCanonicalId))
                .addDeserializer(ChatMessageId::class.java, canonicalIdDeserializer(ChatMessageId::fromCanonicalIdOrUuid))
                .addDeserializer(SearchId::class.java, canonicalIdDeserializer(SearchId::fromCanonicalId)),
        )
        configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        // Lets records carry fields that the data classes lack without failing to deserialize.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    private object CanonicalIdSerializer : JsonSerializer<Id>() {
        override fun serialize(value: Id, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeString(value.toCanonicalId())
        }
    }

    private fun <T : Id> canonicalIdDeserializer(parse: (String) -> T): JsonDeserializer<T> =
        object : JsonDeserializer<T>() {
            // Hands the current token's text to parse, so a token that is not a string is parsed
            // from its text form.
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T = parse(p.text)
        }
}
