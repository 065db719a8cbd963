package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x21 :
    (MobileSyncToken) -> String by MobileSyncToken::encode
