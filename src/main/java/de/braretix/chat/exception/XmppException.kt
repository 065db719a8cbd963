/*
 * Unchecked exception with a message and an optional cause that defaults to null.
 */
package de.braretix.chat.exception

class XmppException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
