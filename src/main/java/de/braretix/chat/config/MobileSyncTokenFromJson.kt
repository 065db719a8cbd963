/*
 * Parses a JSON string into a MobileSyncToken with the companion's decode.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

internal class MobileSyncTokenFromJson(receiver: MobileSyncToken.Companion) :
    (String) -> MobileSyncToken by receiver::decode
