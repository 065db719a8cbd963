/*
 * Unchecked exception that carries only the message it is given.
 */
package de.braretix.chat.exception

class UnauthorizedException(message: String) : RuntimeException(message)
