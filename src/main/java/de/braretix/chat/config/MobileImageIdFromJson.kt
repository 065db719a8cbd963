/*
 * Builds a MobileImageId from a JSON string through its constructor.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId

internal object MobileImageIdFromJson :
    (String) -> MobileImageId by ::MobileImageId
