/*
 * Enum holding one option, INCLUDE_UNCERTAIN, for callers to pass.
 */
package de.braretix.chat.business.model

enum class ChangeRequirement {
    INCLUDE_UNCERTAIN,
}
