/*
 * Writes a JabberId to JSON as its toString text.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

internal object JabberIdToJson : (JabberId) -> String by JabberId::toString
