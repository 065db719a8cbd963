/*
 * Writes a MobileSyncToken to JSON as the string its encode returns.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

internal object MobileSyncTokenToJson :
    (MobileSyncToken) -> String by MobileSyncToken::encode
