package de.braretix.chat.config

import jakarta.servlet.MultipartConfigElement
import org.springframework.util.unit.DataSize

/**
 * [MultipartConfigElement] whose maximum file and request size come from a refreshable [DataSize].
 */
class UpdatableMultipartConfigElement(
    location: String?,
    maxFileSize: DataSize,
    fileSizeThreshold: Int,
) : MultipartConfigElement(location ?: "", maxFileSize.toBytes(), maxFileSize.toBytes(), fileSizeThreshold)
