/*
 * Builds the outbound HTTP clients and the JSON mapper they need. A shared RestTemplate and
 * RestClient use plain JDK connections. The gateway RestClient copies the caller's auth headers
 * onto every request through a request-scoped interceptor. The upload RestClient streams bodies in
 * 4 KB chunks and reads or writes JSON through a private mapper that keeps profile ids as strings.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.toKeyDeserializer
import jakarta.servlet.http.HttpServletRequest
import org.springframework.boot.autoconfigure.web.client.RestTemplateBuilderConfigurer
import org.springframework.boot.web.client.RestClientCustomizer
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode.TARGET_CLASS
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.http.converter.ByteArrayHttpMessageConverter
import org.springframework.http.converter.ResourceHttpMessageConverter
import org.springframework.http.converter.StringHttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter
import org.springframework.http.converter.xml.SourceHttpMessageConverter
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestTemplate
import org.springframework.web.context.WebApplicationContext.SCOPE_REQUEST
import java.nio.charset.StandardCharsets.UTF_8
import javax.xml.transform.Source

@Configuration
class ApiGatewayConfiguration {
    @Bean
    fun restTemplateBuilder(restTemplateBuilderConfigurer: RestTemplateBuilderConfigurer): RestTemplateBuilder {
        // Boot's configured settings go onto a fresh builder first, then the request factory is
        // replaced; the constructor reference makes a new SimpleClientHttpRequestFactory for every
        // built client.
        return restTemplateBuilderConfigurer.configure(RestTemplateBuilder())
            .requestFactory(::SimpleClientHttpRequestFactory)
    }

    @Bean
    fun internalApiRestTemplate(builder: RestTemplateBuilder): RestTemplate {
        return builder.build()
    }

    @Bean
    fun restClientRequestFactoryCustomizer(): RestClientCustomizer {
        // Gives every RestClient built from the injected builder the plain JDK request factory
        // unless a bean sets its own, as the upload client does.
        return RestClientCustomizer { builder -> builder.requestFactory(SimpleClientHttpRequestFactory()) }
    }

    @Bean
    fun internalApiRestClient(builder: RestClient.Builder): RestClient {
        return builder.build()
    }

    @Bean
    fun apiGatewayRestClient(
        apiGatewayAuthInterceptor: ClientHttpRequestInterceptor,
        objectMapper: ObjectMapper,
        builder: RestClient.Builder,
    ): RestClient {
        // The interceptor is a request-scoped proxy, so each call from this singleton client takes
        // its headers from the HTTP request being served on that thread.
        return builder.requestInterceptor(apiGatewayAuthInterceptor)
            .messageConverters {
                // Clearing the defaults leaves JSON through the application's ObjectMapper as the
                // only body conversion this client supports.
                it.clear()
                it.add(MappingJackson2HttpMessageConverter(objectMapper))
            }
            .build()
    }

    @Bean
    fun driveFileUploadRestClient(
        builder: RestClient.Builder,
    ): RestClient {
        val requestFactory = SimpleClientHttpRequestFactory().apply {
            // 4 * 1024 gives a chunk size of 4096 bytes for request bodies sent by this factory.
            setChunkSize(CHUNK_SIZE)
        }

        return builder
            .requestFactory(requestFactory)
            .messageConverters {
                // Converters are tried in list order, so byte arrays, strings, resources and forms
                // are written as they are before Jackson is tried; a String body is therefore sent
                // raw, not as a quoted JSON string.
                it.clear()
                it.add(ByteArrayHttpMessageConverter())
                it.add(StringHttpMessageConverter(UTF_8))
                it.add(ResourceHttpMessageConverter())
                it.add(SourceHttpMessageConverter<Source>())
                it.add(AllEncompassingFormHttpMessageConverter().apply {
                    this.setCharset(UTF_8)
                    this.setMultipartCharset(UTF_8)
                })
                it.add(MappingJackson2HttpMessageConverter(DriveApiObjectMapper()))
            }
            .build()
    }

    @Bean
    @Scope(value = SCOPE_REQUEST, proxyMode = TARGET_CLASS)
    fun apiGatewayAuthInterceptor(request: HttpServletRequest): ClientHttpRequestInterceptor {
        // Headers are added to the outgoing request before it is passed on, so later interceptors
        // and the connection see them.
        return ClientHttpRequestInterceptor { interceptedRequest, body, execution ->
            execution.execute(interceptedRequest.withAuthHeadersFrom(request), body)
        }
    }

    /**
     * Standalone mapper for the upload client, so its id format and leniency do not change the
     * application's shared mapper.
     */
    private class DriveApiObjectMapper : ObjectMapper() {
        init {
            registerModule(JavaTimeModule())

            // serialize the ids as strings
            val justIdSerializationModule = SimpleModule().apply {
                // Writes a ProfileId as the string of its numeric value, e.g. ProfileId(42)
                // becomes "42".
                addSerializer(
                    ProfileId::class.java,
                    object : JsonSerializer<ProfileId>() {
                        override fun serialize(value: ProfileId, gen: JsonGenerator, serializers: SerializerProvider) {
                            gen.writeString(value.idToString())
                        }
                    },
                )
                addDeserializer(
                    ProfileId::class.java,
                    object : JsonDeserializer<ProfileId>() {
                        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId {
                            // Reads "42" back as ProfileId(42); text that is not a valid Long
                            // fails in toLong with NumberFormatException.
                            return p.text.idFromString()
                        }
                    },
                )
                // Applies the same string-to-id rule to map keys, so a JSON object keyed by ids
                // can be read into a Map keyed by ProfileId.
                addKeyDeserializer(
                    ProfileId::class.java,
                    { stringValue: String -> stringValue.idFromString() }.toKeyDeserializer(),
                )
            }
            registerModule(justIdSerializationModule)

            registerModule(KotlinModule.Builder().build())

            // Extra fields in responses are ignored instead of failing deserialization.
            configure(FAIL_ON_UNKNOWN_PROPERTIES, false)
        }

        private fun ProfileId.idToString(): String {
            return value.toString()
        }

        private fun String.idFromString(): ProfileId {
            return ProfileId(toLong())
        }
    }

    companion object {
        private const val ONE_KB = 1024

        private const val CHUNK_SIZE = 4 * ONE_KB

        private val AUTH_HEADERS = arrayOf("Authorization", "just-token")

        /**
         * Adds each listed header to the outgoing request, reading the value of that name from the
         * incoming servlet request, and returns the same request it changed.
         */
        private fun HttpRequest.withAuthHeadersFrom(from: HttpServletRequest): HttpRequest {
            for (authHeader in AUTH_HEADERS) {
                headers.add(authHeader, from.getHeader(authHeader))
            }

            return this
        }
    }
}
