/*
 * Sends push notification batches to Juno through a reactive WebClient and blocks until the result
 * arrives. Each send first checks whether a fatal license error has disabled the service. It then
 * reuses the cached access token or logs in with the license, and posts the batch. The cached
 * token and the disabled marker are volatile state shared across calls. An unauthorized reply
 * drops the token and triggers one retry with a fresh login, a fatal login error sets the marker,
 * and a license change event clears both.
 */
package de.braretix.chat.mobile.service

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.chat.business.model.event.JustLicenseChangedEvent
import de.braretix.chat.config.CommonConfigProperties
import de.braretix.chat.exception.JunoLoginException
import de.braretix.chat.exception.JunoUnauthorizedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.pushnotification.client.model.PushNotificationResults
import de.braretix.pushnotification.client.model.error.ErrorResponse
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.client.reactive.ReactorClientHttpConnector
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.bodyToMono
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.doOnError
import reactor.kotlin.core.publisher.onErrorMap
import reactor.kotlin.core.publisher.switchIfEmpty
import reactor.netty.http.client.HttpClient
import reactor.util.retry.Retry
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Service for sending push notifications via the Juno REST client.
 */
class JunoRestClientService(
  junoBasePath: String,
  httpClient: HttpClient,
  private val commonConfigProperties: CommonConfigProperties
) {

  companion object {

    private val LOG = LoggerFactory.getLogger(JunoRestClientService::class.java)
  }

  private val webClient =
    WebClient.builder()
      .baseUrl(junoBasePath)
      .defaultHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
      .clientConnector(ReactorClientHttpConnector(httpClient))
      .build()

  @Volatile
  private var lastAccessToken: JunoOAuth2AccessTokenResponse? = null

  @Volatile
  private var lastServiceDisabledException: ServiceDisabledException? = null

  /**
   * If no batch reply arrives, the Mono completes empty, block() returns null and the elvis throws
   * NotFoundException. The suppliers inside checkServiceNotDisabled and getAccessToken are lazy,
   * so the single retry re-reads both fields and logs in again after logout() has cleared the
   * token.
   */
  fun sendPushNotifications(pushNotifications: List<Any>) =
    checkServiceNotDisabled()
      .then(getAccessToken())
      .flatMap { accessToken -> performSendPushNotificationsRequest(pushNotifications, accessToken) }
      .doOnError(JunoLoginException::class) {
        // on a fatal license error, stop sending requests to Juno until the license changes
        disableServiceIfFatalLicenseError(it)
      }
      .doOnError(JunoUnauthorizedException::class) {
        // drop the token so that the retry logs in again
        logout()
      }
      .retryWhen(
        Retry.max(1)
          .filter { it is JunoUnauthorizedException }
      )
      .onErrorMap(ServiceDisabledException::class, JunoRestClientServiceSendPushNotificationsClosure5)
      .block()
      ?: throw NotFoundException("Juno did not return a result")

  @EventListener
  fun onLicenseChanged(event: JustLicenseChangedEvent) {
    // This only acts while the service is disabled. Clearing the token as well forces the next
    // send to log in with the new license.
    lastServiceDisabledException?.let {
      LOG.info("Just license changed, retry logging into Juno")
      logout()
      lastServiceDisabledException = null
    }
  }

  /**
   * A null marker gives an empty Mono, while a set marker fails the chain. ignoreElement makes the
   * success case a bare completion for then().
   */
  private fun checkServiceNotDisabled() =
    Mono.fromSupplier<ServiceDisabledException> { lastServiceDisabledException }
      .flatMap { Mono.error<Any>(it) }
      .ignoreElement()

  /**
   * A missing or expiring token filters to empty, which triggers a login. The login result is
   * cached for later calls.
   */
  private fun getAccessToken(): Mono<JunoOAuth2AccessTokenResponse> =
    Mono.fromSupplier<JunoOAuth2AccessTokenResponse> { lastAccessToken }
      .filter { it?.isValid() == true }
      .switchIfEmpty {
        login()
          .doOnNext { lastAccessToken = it }
      }

  /**
   * If the closure yields null, fromCallable completes empty, which is turned into
   * LICENSE_NOT_FOUND.
   */
  private fun login() =
    JunoRestClientServiceLoginClosure(commonConfigProperties).let { loginJustLicense ->
      Mono.fromCallable { loginJustLicense.get() }
        .switchIfEmpty(
          Mono.error(
            JunoLoginException(
              JunoLoginException.ErrorCode.LICENSE_NOT_FOUND
            )
          )
        )
        .flatMap(::performLoginRequest)
    }

  private fun logout() {
    lastAccessToken = null
  }

  /**
   * Non-fatal login errors leave the service enabled, so the next send simply tries to log in
   * again.
   */
  internal fun disableServiceIfFatalLicenseError(error: JunoLoginException) {
    if (error.isFatalLicenseError) {
      LOG.info("Received fatal Just license error, stop sending requests to Juno until license is updated")
      lastServiceDisabledException = ServiceDisabledException(error)
    }
  }

  private fun performSendPushNotificationsRequest(
    pushNotifications: List<Any>,
    accessToken: JunoOAuth2AccessTokenResponse
  ): Mono<PushNotificationResults> =
    webClient.post()
      .uri("/notification")
      .bodyValue(pushNotifications)
      .header("Content-Type", MediaType.APPLICATION_JSON_VALUE)
      .header(
        HttpHeaders.AUTHORIZATION,
        "${accessToken.tokenType} ${accessToken.accessToken}"
      )
      .retrieve()
      .onStatus({ HttpStatus.UNAUTHORIZED == it }) {
        // This specific exception is what the retry filter and logout handler in
        // sendPushNotifications react to.
        Mono.error(JunoUnauthorizedException())
      }
      .bodyToMono()

  internal fun performLoginRequest(license: String): Mono<JunoOAuth2AccessTokenResponse> =
    webClient.post()
      .uri("/login")
      .bodyValue(license)
      .retrieve()
      .onStatus({ HttpStatus.UNAUTHORIZED == it }) {
        // The closure maps the error body to the Throwable that onStatus emits. This handler is
        // registered before the generic one, so a 401 does not end up as ErrorCode.OTHER.
        it.bodyToMono<ErrorResponse>()
          .map(JunoRestClientServicePerformLoginRequestClosure2x1)
      }
      .onStatus({ it.isError }) {
        Mono.error(
          JunoLoginException(
            JunoLoginException.ErrorCode.OTHER
          )
        )
      }
      .bodyToMono()

  /**
   * This exception marks the service as disabled and keeps the login error that caused it.
   */
  private class ServiceDisabledException(override val cause: JunoLoginException) : RuntimeException(cause)

  data class JunoOAuth2AccessTokenResponse(
    @JsonProperty("access_token") val accessToken: String,
    @JsonProperty("token_type") val tokenType: String,
    @JsonProperty("expires_in") val expiresIn: Long?,
    @JsonProperty("scope") val scope: String?
  ) {

    // The issue time is taken when the response object is built. It is not a constructor property,
    // so it is excluded from equals.
    private val issuedAt = Instant.now()
    // With no expires_in, the token never expires. For example, expires_in=3600 gives
    // issuedAt+3600s.
    private val expiresAt get() = expiresIn?.let { issuedAt.plusSeconds(it) } ?: Instant.MAX

    // Keeps a one-minute margin. A token with expires_in=3600 counts as valid only for the first
    // 59 minutes.
    fun isValid() = expiresAt.minus(1, ChronoUnit.MINUTES) > Instant.now()
  }
}
