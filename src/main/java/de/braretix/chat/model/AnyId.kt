/*
 * Renders typed identifiers as a canonical "type,value" string, which toString also returns.
 */
package de.braretix.chat.model

import java.util.Objects

sealed class AnyId : Id {
    override fun toCanonicalId(): String {
        return "$type,$value"
    }

    override fun toString(): String {
        return toCanonicalId()
    }

    /**
     * Equal only when both value and type match; the concrete class of other is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnyId) return false

        if (value != other.value) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(value, type)
    }
}
