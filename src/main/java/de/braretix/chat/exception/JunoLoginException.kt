/*
 * Login failure carrying an error code; every code except OTHER counts as a fatal licence error.
 */
package de.braretix.chat.exception

class JunoLoginException(val errorCode: ErrorCode) : RuntimeException("Juno login failed: $errorCode") {

    enum class ErrorCode {
        LICENSE_NOT_FOUND,
        LICENSE_INVALID,
        LICENSE_EXPIRED,
        OTHER,
    }

    val isFatalLicenseError: Boolean
        get() = errorCode != ErrorCode.OTHER
}
