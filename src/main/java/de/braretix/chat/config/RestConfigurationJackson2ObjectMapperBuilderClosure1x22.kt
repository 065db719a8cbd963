package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileSyncToken

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x22(receiver: MobileSyncToken.Companion) :
    (String) -> MobileSyncToken by receiver::decode
