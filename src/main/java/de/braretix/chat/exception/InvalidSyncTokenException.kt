/*
 * Wraps a failed sync token read and repeats the cause's message.
 */
package de.braretix.chat.exception

class InvalidSyncTokenException(cause: Exception) : RuntimeException("Invalid sync token: ${cause.message}", cause)
