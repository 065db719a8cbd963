package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x11 : (JabberId) -> String by JabberId::toString
