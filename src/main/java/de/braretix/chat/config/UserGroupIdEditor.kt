/*
 * Property editor that converts request text to a UserGroupId and back through canonical ids; null
 * text sets a null value.
 */
package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId
import java.beans.PropertyEditorSupport

class UserGroupIdEditor(
    private val receiver: UserGroupId.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        value = text?.let(receiver::fromCanonicalId)
    }

    override fun getAsText(): String {
        val userGroupId = value as UserGroupId
        return userGroupId.toCanonicalId()
    }
}
