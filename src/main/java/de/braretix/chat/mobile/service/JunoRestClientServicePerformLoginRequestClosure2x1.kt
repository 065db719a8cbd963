package de.braretix.chat.mobile.service

import de.braretix.chat.exception.JunoLoginException
import de.braretix.pushnotification.client.model.error.ErrorResponse

/**
 * Maps the [ErrorResponse] of a refused Juno login to a [JunoLoginException]; unknown error codes become `OTHER`.
 */
internal object JunoRestClientServicePerformLoginRequestClosure2x1 : (ErrorResponse) -> JunoLoginException {

  override fun invoke(errorResponse: ErrorResponse) =
    JunoLoginException(
      JunoLoginException.ErrorCode.entries.firstOrNull { it.name == errorResponse.errorCode }
        ?: JunoLoginException.ErrorCode.OTHER
    )
}
