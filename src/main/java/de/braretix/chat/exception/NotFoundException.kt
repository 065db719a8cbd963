/*
 * Unchecked exception that carries only the message it is given.
 */
package de.braretix.chat.exception

class NotFoundException(message: String) : RuntimeException(message)
