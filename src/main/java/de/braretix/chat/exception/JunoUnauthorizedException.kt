/*
 * Unchecked exception with a fixed message, so it takes no arguments.
 */
package de.braretix.chat.exception

class JunoUnauthorizedException : RuntimeException("Juno rejected the access token")
