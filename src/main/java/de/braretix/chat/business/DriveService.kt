package de.braretix.chat.business

import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.MediaType
import org.springframework.http.client.MultipartBodyBuilder
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.body
import org.springframework.web.multipart.MultipartFile
import java.io.IOException
import java.util.UUID
import javax.imageio.ImageIO

/**
 * Stores files in Drive.
 */
@Service
class DriveService(
    @Value("\${just.drive.api.url}")
    private val driveApiUrl: String,

    @Qualifier("driveFileUploadRestClient")
    private val restClient: RestClient,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(DriveService::class.java)

        private const val DEFAULT_CONTENT_TYPE = MediaType.APPLICATION_OCTET_STREAM_VALUE
    }

    fun upload(file: MultipartFile): DriveAttachment {
        val fileName = file.originalFilename?.takeIf { it.isNotBlank() } ?: file.name
        val contentType = file.contentType?.takeIf { it.isNotBlank() } ?: DEFAULT_CONTENT_TYPE
        val imageSize = if (contentType.startsWith("image/")) readImageSize(file) else null

        val body = MultipartBodyBuilder().apply {
            part("file", file.resource)
                .filename(fileName)
                .contentType(MediaType.parseMediaType(contentType))
        }.build()
        val document = restClient.post()
            .uri("$driveApiUrl/documents")
            .contentType(MediaType.MULTIPART_FORM_DATA)
            .body(body)
            .retrieve()
            .body<DriveDocument>()
            ?: throw IllegalStateException("Drive answered the upload of $fileName without a body")

        return DriveAttachment(
            id = UUID.randomUUID(),
            name = fileName,
            contentType = contentType,
            driveDocumentId = DriveDocumentId(document.documentId),
            driveDocumentVersionId = DriveDocumentVersionId(document.versionId),
            size = file.size,
            height = imageSize?.second,
            width = imageSize?.first,
        )
    }

    /** Width and height of the image, or null if it cannot be read. */
    private fun readImageSize(file: MultipartFile): Pair<Int, Int>? =
        try {
            file.inputStream.use { input ->
                ImageIO.createImageInputStream(input)?.use { imageInput ->
                    val reader = ImageIO.getImageReaders(imageInput).asSequence().firstOrNull() ?: return null
                    try {
                        reader.input = imageInput
                        reader.getWidth(0) to reader.getHeight(0)
                    } finally {
                        reader.dispose()
                    }
                }
            }
        } catch (e: IOException) {
            LOG.info("Could not read the size of image ${file.originalFilename}: ${e.message}")
            null
        }

    private data class DriveDocument(
        val documentId: UUID,
        val versionId: UUID,
    )
}
