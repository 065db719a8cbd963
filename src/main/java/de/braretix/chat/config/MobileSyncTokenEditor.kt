/*
 * Property editor that decodes request text into a MobileSyncToken and encodes it back into text;
 * null text sets a null value.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken
import java.beans.PropertyEditorSupport

class MobileSyncTokenEditor(
    private val receiver: MobileSyncToken.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        value = text?.let(receiver::decode)
    }

    override fun getAsText(): String {
        val token = value as MobileSyncToken
        return token.encode()
    }
}
