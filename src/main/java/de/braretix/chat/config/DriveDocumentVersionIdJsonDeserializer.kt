/*
 * Jackson deserializer that hands the current token's text to the injected parse function and
 * returns that function's result.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.chat.model.DriveDocumentVersionId

class DriveDocumentVersionIdJsonDeserializer(private val fromJson: (String) -> DriveDocumentVersionId) :
    JsonDeserializer<DriveDocumentVersionId>() {
    /**
     * Any exception the parse function throws propagates out of deserialize as it is.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DriveDocumentVersionId =
        fromJson(p.text)
}
