/*
 * Shared base for the integration tests. Spring Boot starts the whole service on a random port,
 * and the helpers call it over HTTP as a given profile, write and read Kafka topics, and poll
 * until asynchronous effects show. call builds each request from scratch, adds the token header
 * when a user is given, and returns status and body without throwing on error statuses, so tests
 * assert on status codes directly. get, post, put, delete and multipart all go through call, and
 * createGroupChat builds on multipart.
 */
package de.braretix.chat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import de.braretix.kafka.client.KafkaCleaningProducer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.util.LinkedMultiValueMap
import org.springframework.web.client.RestClient
import java.time.Duration
import java.util.Base64
import java.util.UUID

/**
 * Base of the tests: the service runs against the hosts of stubs/hosts.sh and is called over HTTP as a seed user.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ServiceTest {
    @LocalServerPort
    private var port = 0

    @Autowired
    lateinit var jdbc: JdbcTemplate

    @Autowired
    lateinit var kafka: KafkaCleaningProducer<String, String>

    /** Writes a record as the people service or another producer would. */
    fun publish(topic: String, key: String, value: Any) {
        // A String is sent as it stands and anything else is serialized to JSON first, so a test
        // can publish deliberately unreadable text.
        kafka.send(ProducerRecord(topic, key, value as? String ?: JSON.writeValueAsString(value)))
    }

    /** All records of [topic] so far, as key to value. */
    fun records(topic: String): List<Pair<String?, String?>> =
        KafkaConsumer(mapOf<String, Any>("bootstrap.servers" to "localhost:9092"), StringDeserializer(), StringDeserializer()).use { consumer ->
            val partitions = consumer.partitionsFor(topic).map { TopicPartition(topic, it.partition()) }
            // assign reads every partition directly without a consumer group, and seekToBeginning
            // makes each call return the topic's full history, not just new records.
            consumer.assign(partitions)
            consumer.seekToBeginning(partitions)
            // End offsets are taken once, so records written later aren't waited for. The loop
            // stops when every partition has reached its end, and an empty topic yields an empty
            // list.
            val end = consumer.endOffsets(partitions)
            buildList {
                while (partitions.any { consumer.position(it) < end.getValue(it) }) {
                    consumer.poll(Duration.ofMillis(500)).forEach { add(it.key() to it.value()) }
                }
            }
        }

    /** Retries [check] until it passes or 20 seconds are over. */
    fun <T> eventually(check: () -> T): T {
        // Worked example: a check that keeps failing is retried about every 250 ms, roughly 80
        // times over 20 seconds, and the last failure is then rethrown.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            try {
                return check()
            } catch (e: Throwable) {
                // Any Throwable, AssertionError included, leads to a retry. Only after the
                // deadline is the error rethrown, so the report shows the real assertion.
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(250)
            }
        }
    }

    data class Response(val status: Int, val body: String) {
        /**
         * Parses the body anew on every access.
         */
        val json: JsonNode get() = JSON.readTree(body)
    }

    /**
     * exchange hands back any status, 4xx and 5xx included, without throwing, and reads the body
     * fully into a string. String and multipart-map bodies are sent as they are, while other
     * objects become JSON text.
     */
    fun call(method: HttpMethod, path: String, user: Long? = ALICE, body: Any? = null, contentType: MediaType = MediaType.APPLICATION_JSON): Response =
        RestClient.builder().requestFactory(SimpleClientHttpRequestFactory()).baseUrl("http://localhost:$port").build().method(method).uri(path)
            .headers { headers ->
                user?.let { headers.set("just-token", token(it)) }
                headers.set(HttpHeaders.ACCEPT_LANGUAGE, "en")
                // The content type is set only when there is a body.
                if (body != null) headers.contentType = contentType
            }
            .apply { if (body != null) body(if (body is String || body is LinkedMultiValueMap<*, *>) body else JSON.writeValueAsString(body)) }
            .exchange { _, response -> Response(response.statusCode.value(), String(response.body.readAllBytes())) }!!

    /**
     * With user = null no just-token header is sent; the tests call the internal endpoints this
     * way.
     */
    fun get(path: String, user: Long? = ALICE) = call(HttpMethod.GET, path, user)

    fun post(path: String, user: Long? = ALICE, body: Any? = null) = call(HttpMethod.POST, path, user, body)

    fun put(path: String, user: Long? = ALICE, body: Any? = null) = call(HttpMethod.PUT, path, user, body)

    fun delete(path: String, user: Long? = ALICE) = call(HttpMethod.DELETE, path, user)

    /** Sends form fields, files (name to bytes) and JSON parts as multipart/form-data. */
    fun multipart(path: String, user: Long, fields: Map<String, String> = emptyMap(), files: Map<String, ByteArray> = emptyMap(), jsonParts: Map<String, Any> = emptyMap()): Response {
        // Each file part is named after its part name with .png and typed image/png, whatever its
        // bytes.
        val parts = LinkedMultiValueMap<String, Any>()
        fields.forEach { (name, value) -> parts.add(name, value) }
        files.forEach { (name, bytes) ->
            parts.add(name, HttpEntity(object : ByteArrayResource(bytes) { override fun getFilename() = "$name.png" },
                HttpHeaders().apply { contentType = MediaType.IMAGE_PNG }))
        }
        // JSON parts are sent as application/json entities, so the service can read them as
        // objects rather than as form text.
        jsonParts.forEach { (name, value) ->
            parts.add(name, HttpEntity(JSON.writeValueAsString(value), HttpHeaders().apply { contentType = MediaType.APPLICATION_JSON }))
        }
        // Given a multi-value map with MULTIPART_FORM_DATA, Spring's form converter writes the
        // parts with a generated boundary.
        return call(HttpMethod.POST, path, user, parts, MediaType.MULTIPART_FORM_DATA)
    }

    /** Creates a group chat of [manager] with the given participants and answers its canonical id. */
    fun createGroupChat(title: String, participants: Map<String, String>, manager: Long = ALICE): String {
        // The client chooses the chat id, and the request to that path creates the chat.
        val chatId = "CHAT,${UUID.randomUUID()}"
        val response = multipart("/api/chats/$chatId", manager, jsonParts = mapOf(
            "chat" to mapOf("title" to title, "type" to "MULTI_USER_CHAT", "participants" to participants)))
        check(response.status == 200) { "creating the chat failed: $response" }
        return chatId
    }

    companion object {
        /**
         * findAndRegisterModules adds the Jackson modules found on the classpath, such as the ones
         * for Kotlin and java.time.
         */
        val JSON = jacksonObjectMapper().findAndRegisterModules()
        /**
         * These ids must match the profiles and groups that the hosts seed publishes. Other tests
         * restore TEAM's members to BOB and CAROL.
         */
        const val TENANT = "TENANT,11111111-1111-1111-1111-111111111111"
        const val TEAM = "USER_GROUP,22222222-2222-2222-2222-222222222222"
        const val ALICE = 1L
        const val BOB = 2L
        const val CAROL = 3L
        const val DAVE = 4L

        /** An unsigned token as the sign-in stand-in reads it. */
        fun token(profileId: Long): String =
            "x." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("""{"sub":"PROFILE,$profileId","tenantId":"$TENANT"}""".toByteArray()) + ".x"
    }
}
