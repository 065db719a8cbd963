/*
 * Binds "just.drive.upload" and exposes the maximum upload size as a DataSize, parsing the stored
 * text again on every read.
 */
package de.braretix.chat.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration
import org.springframework.util.unit.DataSize

@ConfigurationProperties(prefix = "just.drive.upload")
@Configuration
class DriveFileUploadConfigProperties {
  private var uploadMaxFileSize: String? = null

  fun getUploadMaxFileSize(): DataSize {
    // Text such as "10MB" is parsed by DataSize.parse, and a plain number counts as bytes. An
    // unset value gives 250 MB.
    return uploadMaxFileSize?.let { DataSize.parse(it) } ?: DEFAULT_UPLOAD_MAX_FILE_SIZE
  }

  fun setUploadMaxFileSize(newFileSize: String?) {
    uploadMaxFileSize = newFileSize
  }

  companion object {
    private val DEFAULT_UPLOAD_MAX_FILE_SIZE = DataSize.ofMegabytes(250)
  }
}
