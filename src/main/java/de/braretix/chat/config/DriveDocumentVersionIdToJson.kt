/*
 * Turns a DriveDocumentVersionId into its JSON string through toCanonicalId.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

internal object DriveDocumentVersionIdToJson :
    (DriveDocumentVersionId) -> String by DriveDocumentVersionId::toCanonicalId
