/*
 * Property editor that converts request text to a ParticipantId and back through canonical ids;
 * null text sets a null value.
 */
package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId
import java.beans.PropertyEditorSupport

class ParticipantIdEditor(
    private val receiver: ParticipantId.Companion,
) : PropertyEditorSupport() {
    override fun setAsText(text: String?) {
        value = text?.let(receiver::fromCanonicalId)
    }

    override fun getAsText(): String {
        val participantId = value as ParticipantId
        return participantId.toCanonicalId()
    }
}
