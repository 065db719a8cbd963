/*
 * Unchecked exception that carries only the message it is given.
 */
package de.braretix.chat.exception

class NotAllowedException(message: String) : RuntimeException(message)
