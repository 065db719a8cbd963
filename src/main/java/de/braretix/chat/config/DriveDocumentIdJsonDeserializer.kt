/*
 * Jackson deserializer that passes the current token's text to the injected function, e.g.
 * DriveDocumentIdFromJson, to produce a DriveDocumentId.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.DriveDocumentId

class DriveDocumentIdJsonDeserializer(private val fromJson: (String) -> DriveDocumentId) :
    JsonDeserializer<DriveDocumentId>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentId =
        fromJson(p.text)
}
