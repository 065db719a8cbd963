package de.braretix.chat.mobile.service

/**
 * Unwraps the [JunoLoginException] that disabled [JunoRestClientService] from its ServiceDisabledException.
 */
internal object JunoRestClientServiceSendPushNotificationsClosure5 : (Throwable) -> Throwable {

  override fun invoke(serviceDisabledException: Throwable) = serviceDisabledException.cause ?: serviceDisabledException
}
