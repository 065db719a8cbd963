/*
 * Property editor that converts request text to a TenantId and back through canonical ids; null
 * text sets a null value.
 */
package de.braretix.chat.config

import de.braretix.chat.model.TenantId
import java.beans.PropertyEditorSupport

class TenantIdEditor(
    private val receiver: TenantId.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        value = text?.let(receiver::fromCanonicalId)
    }

    override fun getAsText(): String {
        val tenantId = value as TenantId
        return tenantId.toCanonicalId()
    }
}
