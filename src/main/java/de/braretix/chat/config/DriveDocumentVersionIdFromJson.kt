/*
 * Parses a JSON string into a DriveDocumentVersionId by delegating to the companion's
 * fromCanonicalId.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

internal class DriveDocumentVersionIdFromJson(receiver: DriveDocumentVersionId.Companion) :
    (String) -> DriveDocumentVersionId by receiver::fromCanonicalId
