/*
 * Turns a DriveDocumentId into its JSON string through its toCanonicalId function.
 */
package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

internal object DriveDocumentIdToJson : (DriveDocumentId) -> String by DriveDocumentId::toCanonicalId
