package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x19: (MobileImageId) -> String by MobileImageId::id
