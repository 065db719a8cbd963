/*
 * Builds one shared Reactor Netty HttpClient with 60-second connect, response, read and write
 * timeouts and the JVM's system proxy settings. It then passes that client to two
 * JunoRestClientService beans, one for the APNS base URL and one for the FCM base URL. Each
 * service gets its base URL with "/v1" appended, and both services share CommonConfigProperties.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.service.JunoRestClientService
import io.netty.channel.ChannelOption
import io.netty.handler.timeout.ReadTimeoutHandler
import io.netty.handler.timeout.WriteTimeoutHandler
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import reactor.netty.http.client.HttpClient

/**
 * Konfiguration für den [JunoRestClientService]. Erzeugt Instanzen sowohl für APNS als auch für FCM-Verbindungen.
 */
@Configuration
class JunoClientConfiguration {
	@Bean
	fun junoHttpClient(): HttpClient {
		// The connect timeout is a literal 60000 ms, not derived from TIMEOUT_SECONDS, so changing
		// the constant leaves the connect timeout unchanged.
		return HttpClient.create()
			.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 60000)
			.responseTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
			.proxyWithSystemProperties()
			.doOnConnected {
				// These handlers are added to each new connection and fail it when nothing is read
				// or written for 60 seconds. This is separate from responseTimeout, which limits
				// the wait for a response.
				it
					.addHandlerLast(ReadTimeoutHandler(TIMEOUT_SECONDS, TimeUnit.SECONDS))
					.addHandlerLast(WriteTimeoutHandler(TIMEOUT_SECONDS, TimeUnit.SECONDS))
			}
	}

	@Bean
	fun junoApnsRestClient(
		@Value("\${just.juno.baseurl.apns}") junoBasePathApns: String,
		junoHttpClient: HttpClient,
		commonConfigProperties: CommonConfigProperties
	): JunoRestClientService {
		// The "/v1" is appended by plain string concatenation, so a configured base ending in "/"
		// yields "//v1".
		return JunoRestClientService(junoBasePathApns + "/v1", junoHttpClient, commonConfigProperties)
	}

	@Bean
	fun junoFcmRestClient(
		@Value("\${just.juno.baseurl.fcm}") junoBasePathFcm: String,
		junoHttpClient: HttpClient,
		commonConfigProperties: CommonConfigProperties
	): JunoRestClientService {
		return JunoRestClientService(junoBasePathFcm + "/v1", junoHttpClient, commonConfigProperties)
	}

	companion object {
		private const val TIMEOUT_SECONDS = 60L
	}
}
