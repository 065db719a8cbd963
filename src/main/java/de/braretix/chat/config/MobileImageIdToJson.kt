/*
 * Writes a MobileImageId to JSON as the value of its id property.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId

internal object MobileImageIdToJson: (MobileImageId) -> String by MobileImageId::id
