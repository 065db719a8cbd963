/*
 * Three permission levels, declared as READER, WRITER and MANAGER in that order.
 */
package de.braretix.chat.model

enum class PermissionType {
    READER,
    WRITER,
    MANAGER,
}
