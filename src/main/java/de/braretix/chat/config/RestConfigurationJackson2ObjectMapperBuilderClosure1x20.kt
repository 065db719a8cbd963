package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x20 :
    (String) -> MobileImageId by ::MobileImageId
