/*
 * Permission actions; each actionName equals the constant's own name.
 */
package de.braretix.chat.model

enum class PermissionAction(val actionName: String) {
    MANAGE("MANAGE"),
    READ("READ"),
    USE("USE"),
}
