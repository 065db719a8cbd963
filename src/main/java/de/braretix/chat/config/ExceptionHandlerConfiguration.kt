/*
 * Maps exceptions thrown by controllers to HTTP responses. Spring picks the handler whose declared
 * exception type is closest to the thrown one, so the catch-all for Exception answers only when no
 * specific handler matches. Application exceptions return their own message as the body with
 * status 404, 403, 400, 401 or 500, and validation errors return a map with the message and error
 * code. Errors from outgoing REST calls are relayed with their status and body. Upload size
 * violations return the permitted size in a 413 body.
 */
package de.braretix.chat.config

import de.braretix.chat.exception.DeprecatedChangesException
import de.braretix.chat.exception.InvalidSyncTokenException
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.UnauthorizedException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.exception.XmppException
import jakarta.servlet.http.HttpServletResponse
import org.apache.tomcat.util.http.fileupload.impl.SizeLimitExceededException
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpStatus
import org.springframework.http.converter.HttpMessageConversionException
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.client.HttpStatusCodeException
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException
import org.springframework.web.multipart.MaxUploadSizeExceededException

@Configuration
@ControllerAdvice
class ExceptionHandlerConfiguration {
  @ExceptionHandler(Exception::class)
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  @ResponseBody
  fun handleAllExceptions(e: Exception): String {
    // The full exception is logged, but the client receives only the fixed text.
    LOG.error(DEFAULT_ERROR, e)
    return DEFAULT_ERROR
  }

  @ExceptionHandler(
    NotFoundException::class,
    DeprecatedChangesException::class
  )
  /**
   * DeprecatedChangesException is reported as 404, alongside NotFoundException.
   */
  @ResponseStatus(HttpStatus.NOT_FOUND)
  @ResponseBody
  fun handleNotFoundExceptions(e: Exception): String? {
    return e.message
  }

  @ExceptionHandler(NotAllowedException::class)
  @ResponseStatus(HttpStatus.FORBIDDEN)
  @ResponseBody
  fun handleNotAllowedException(e: NotAllowedException): String? {
    return e.message
  }

  @ExceptionHandler(
    MethodArgumentTypeMismatchException::class,
    HttpMessageConversionException::class,
    InvalidSyncTokenException::class
  )
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ResponseBody
  fun handleBadRequestExceptions(e: Exception): String? {
    return e.message
  }

  @ExceptionHandler(XmppException::class)
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  @ResponseBody
  fun handleXmppException(e: XmppException): String? {
    // This keeps status 500 but, unlike the catch-all, returns the exception's own message.
    return e.message
  }

  @ExceptionHandler(ValidationException::class)
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ResponseBody
  fun handleValidationException(e: ValidationException): Map<String, String> {
    // Returns JSON with two keys, "error" for the message and "errorCode" for the code, so clients
    // can branch on the code.
    return mapOf("error" to e.message, "errorCode" to e.errorCode)
  }

  @ExceptionHandler(UnauthorizedException::class)
  @ResponseStatus(HttpStatus.UNAUTHORIZED)
  @ResponseBody
  fun handleUnauthorizedException(e: UnauthorizedException): String? {
    return e.message
  }

  @ExceptionHandler(
    HttpClientErrorException::class,
    HttpServerErrorException::class)
  @ResponseBody
  fun forwardRestClientExceptions(
    e: HttpStatusCodeException,
    response: HttpServletResponse
  ): ByteArray {
    // There is no @ResponseStatus, so the status is copied from the remote response: a 409 from
    // the called service becomes 409 here, and the remote body bytes are returned unchanged.
    response.status = e.statusCode.value()
    return e.responseBodyAsByteArray
  }

  /**
   * Body of 413 responses; permittedSize is the limit in bytes, or -1 when the wrapper's limit is
   * unknown.
   */
  data class SizeExceeded(val permittedSize: Long)

  @ExceptionHandler(SizeLimitExceededException::class)
  @ResponseStatus(HttpStatus.PAYLOAD_TOO_LARGE)
  @ResponseBody
  fun forwardSizeLimitExceptions(error: SizeLimitExceededException): SizeExceeded =
    SizeExceeded(error.permittedSize)

  @ExceptionHandler(MaxUploadSizeExceededException::class)
  @ResponseStatus(HttpStatus.PAYLOAD_TOO_LARGE)
  @ResponseBody
  fun forwardSizeLimitExceptions(error: MaxUploadSizeExceededException): SizeExceeded =
    error.findCause<SizeLimitExceededException>()?.let {
      SizeExceeded(it.permittedSize)
    } ?: SizeExceeded(error.maxUploadSize)

  companion object {
    private val LOG = LoggerFactory.getLogger(ExceptionHandlerConfiguration::class.java)
    private const val DEFAULT_ERROR = "An unexpected error occurred."

    // Walks the cause chain starting at the immediate cause, not the throwable itself, and returns
    // the first instance of T. T is reified, which lets the is-check run at runtime. The result is
    // null when no cause matches.
    inline fun <reified T : Throwable> Throwable.findCause(): T? {
      var current = cause
      while (current != null) {
        when (current) {
          is T -> return current
        }
        current = current.cause
      }
      return null
    }
  }
}
