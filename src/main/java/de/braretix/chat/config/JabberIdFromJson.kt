/*
 * Parses a JSON string into a JabberId through the companion's parse.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

internal class JabberIdFromJson(
    receiver: JabberId.Companion,
) : (String) -> JabberId by receiver::parse
