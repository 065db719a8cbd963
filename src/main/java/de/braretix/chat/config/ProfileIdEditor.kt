/*
 * Property editor that converts request text to a ProfileId and back through canonical ids; null
 * text sets a null value.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ProfileId
import java.beans.PropertyEditorSupport

class ProfileIdEditor(
    private val receiver: ProfileId.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        value = text?.let(receiver::fromCanonicalId)
    }

    override fun getAsText(): String {
        val profileId = value as ProfileId
        return profileId.toCanonicalId()
    }
}
