package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x12(
    receiver: JabberId.Companion,
) : (String) -> JabberId by receiver::parse
