/*
 * Unchecked exception with a message and an error code, which defaults to VALIDATION_ERROR.
 */
package de.braretix.chat.exception

class ValidationException(
    override val message: String,
    val errorCode: String = "VALIDATION_ERROR",
) : RuntimeException(message)
