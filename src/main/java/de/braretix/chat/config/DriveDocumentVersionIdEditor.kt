/*
 * Property editor that converts request text to a DriveDocumentVersionId and back, using the
 * companion's canonical id functions.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId
import java.beans.PropertyEditorSupport

class DriveDocumentVersionIdEditor(
    private val receiver: DriveDocumentVersionId.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        // Null text sets a null value without calling fromCanonicalId.
        value = text?.let(receiver::fromCanonicalId)
    }

    override fun getAsText(): String {
        val versionId = value as DriveDocumentVersionId
        return versionId.toCanonicalId()
    }
}
