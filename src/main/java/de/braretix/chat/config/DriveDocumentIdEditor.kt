/*
 * Property editor that converts text to a DriveDocumentId via fromCanonicalId and back via
 * toCanonicalId; null text gives a null value.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId
import java.beans.PropertyEditorSupport

class DriveDocumentIdEditor(
    private val receiver: DriveDocumentId.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        value = text?.let(receiver::fromCanonicalId)
    }

    override fun getAsText(): String {
        val documentId = value as DriveDocumentId
        return documentId.toCanonicalId()
    }
}
