/*
 * Parses JSON text into a DriveDocumentId via fromCanonicalId.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

internal class DriveDocumentIdFromJson(
    receiver: DriveDocumentId.Companion,
) : (String) -> DriveDocumentId by receiver::fromCanonicalId
