/*
 * Connects the id value types to Spring MVC in two ways: text from paths and request parameters is
 * converted by property editors registered on each controller's binder, and JSON bodies are
 * handled by a Jackson serializer and deserializer for each type. Each JSON pair is built from two
 * function objects of this package, one turning the id into a string and one parsing it back, so
 * both must agree on one text form. The locale resolver bean is shared with the
 * AuthorizationContextResolver added as an argument resolver.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.databind.module.SimpleModule
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.business.model.xmpp.JabberId
import de.braretix.chat.mobile.model.MobileSyncToken
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.mobile.model.MobileImageId
import de.braretix.chat.util.toKeyDeserializer
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.InitBinder
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.LocaleResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver

/**
 * Web configuration: the [AuthorizationContextResolver], the property editors for ids in paths and parameters and the
 * JSON (de)serializers of the ids.
 */
@Configuration
@ControllerAdvice
class RestConfiguration(private val authorizationService: AuthorizationService) : WebMvcConfigurer {

    @Bean
    fun localeResolver(): LocaleResolver = AcceptHeaderLocaleResolver().apply {
        // The locale comes from the Accept-Language header and is matched against these supported
        // locales.
        supportedLocales = ApplicationConfiguration.SUPPORTED_LOCALES
        // Returned when the request has no Accept-Language header, and also when, with supported
        // locales set, none of them matches the header.
        setDefaultLocale(ApplicationConfiguration.DEFAULT_LOCALE)
    }

    /**
     * Custom argument resolvers are tried after Spring's built-in ones, so this one handles only
     * the parameters those do not claim.
     */
    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        resolvers.add(AuthorizationContextResolver(authorizationService, localeResolver()))
    }

    @InitBinder
    fun initBinder(binder: WebDataBinder) {
        // Each editor is built from the id type's companion object, which supplies the parsing
        // function used on the incoming text.
        binder.registerCustomEditor(ChatId::class.java, ChatIdEditor(ChatId))
        binder.registerCustomEditor(
            ChatMessageAttachmentId::class.java,
            ChatMessageAttachmentIdEditor(ChatMessageAttachmentId),
        )
        binder.registerCustomEditor(ChatMessageId::class.java, ChatMessageIdEditor(ChatMessageId))
        binder.registerCustomEditor(DriveDocumentId::class.java, DriveDocumentIdEditor(DriveDocumentId))
        binder.registerCustomEditor(
            DriveDocumentVersionId::class.java,
            DriveDocumentVersionIdEditor(DriveDocumentVersionId),
        )
        binder.registerCustomEditor(ParticipantId::class.java, ParticipantIdEditor(ParticipantId))
        binder.registerCustomEditor(ProfileId::class.java, ProfileIdEditor(ProfileId))
        binder.registerCustomEditor(TenantId::class.java, TenantIdEditor(TenantId))
        binder.registerCustomEditor(UserGroupId::class.java, UserGroupIdEditor(UserGroupId))
        // MobileSyncToken is bound through decode and encode instead of canonical ids.
        binder.registerCustomEditor(MobileSyncToken::class.java, MobileSyncTokenEditor(MobileSyncToken))
    }

    /**
     * Spring Boot applies this customizer to its auto-configured ObjectMapper builder; each id
     * type gets one serializer and one deserializer, looked up by its exact class.
     */
    @Bean
    fun idJacksonCustomizer() = Jackson2ObjectMapperBuilderCustomizer { builder ->
        builder.serializerByType(
            ParticipantId::class.java,
            ParticipantIdJsonSerializer(ParticipantIdToJson),
        )
        // The deserializer wraps a FromJson instance built over the companion, the counterpart of
        // the ToJson object given to the serializer above.
        builder.deserializerByType(
            ParticipantId::class.java,
            ParticipantIdJsonDeserializer(
                ParticipantIdFromJson(ParticipantId),
            ),
        )
        builder.serializerByType(
            ChatId::class.java,
            ChatIdJsonSerializer(ChatIdToJson),
        )
        builder.deserializerByType(
            ChatId::class.java,
            ChatIdJsonDeserializer(ChatIdFromJson(ChatId)),
        )
        builder.serializerByType(
            ChatMessageId::class.java,
            ChatMessageIdJsonSerializer(ChatMessageIdToJson),
        )
        builder.deserializerByType(
            ChatMessageId::class.java,
            ChatMessageIdJsonDeserializer(
                ChatMessageIdFromJson(ChatMessageId),
            ),
        )
        builder.serializerByType(
            ProfileId::class.java,
            ProfileIdJsonSerializer(ProfileIdToJson),
        )
        builder.deserializerByType(
            ProfileId::class.java,
            ProfileIdJsonDeserializer(ProfileIdFromJson(ProfileId)),
        )
        builder.serializerByType(
            UserGroupId::class.java,
            UserGroupIdJsonSerializer(UserGroupIdToJson),
        )
        builder.deserializerByType(
            UserGroupId::class.java,
            UserGroupIdJsonDeserializer(
                UserGroupIdFromJson(UserGroupId),
            ),
        )
        builder.serializerByType(
            JabberId::class.java,
            JabberIdJsonSerializer(JabberIdToJson),
        )
        builder.deserializerByType(
            JabberId::class.java,
            JabberIdJsonDeserializer(JabberIdFromJson(JabberId)),
        )
        builder.serializerByType(
            ChatMessageAttachmentId::class.java,
            ChatMessageAttachmentIdJsonSerializer(ChatMessageAttachmentIdToJson),
        )
        builder.deserializerByType(
            ChatMessageAttachmentId::class.java,
            ChatMessageAttachmentIdJsonDeserializer(
                ChatMessageAttachmentIdFromJson(ChatMessageAttachmentId),
            ),
        )
        builder.serializerByType(
            DriveDocumentId::class.java,
            DriveDocumentIdJsonSerializer(DriveDocumentIdToJson),
        )
        builder.deserializerByType(
            DriveDocumentId::class.java,
            DriveDocumentIdJsonDeserializer(
                DriveDocumentIdFromJson(DriveDocumentId),
            ),
        )
        builder.serializerByType(
            DriveDocumentVersionId::class.java,
            DriveDocumentVersionIdJsonSerializer(DriveDocumentVersionIdToJson),
        )
        builder.deserializerByType(
            DriveDocumentVersionId::class.java,
            DriveDocumentVersionIdJsonDeserializer(
                DriveDocumentVersionIdFromJson(DriveDocumentVersionId),
            ),
        )
        builder.serializerByType(
            MobileImageId::class.java,
            MobileImageIdJsonSerializer(MobileImageIdToJson),
        )
        // MobileImageIdFromJson is an object over the MobileImageId constructor, so no companion
        // is passed in.
        builder.deserializerByType(
            MobileImageId::class.java,
            MobileImageIdJsonDeserializer(MobileImageIdFromJson),
        )
        builder.serializerByType(
            MobileSyncToken::class.java,
            MobileSyncTokenJsonSerializer(MobileSyncTokenToJson),
        )
        builder.deserializerByType(
            MobileSyncToken::class.java,
            MobileSyncTokenJsonDeserializer(
                MobileSyncTokenFromJson(MobileSyncToken),
            ),
        )
        // Runs on the finished ObjectMapper; the key deserializer lets JSON object keys be read as
        // ParticipantId map keys through fromCanonicalId.
        builder.postConfigurer { objectMapper ->
            objectMapper.registerModule(
                SimpleModule()
                    .addKeyDeserializer(ParticipantId::class.java, { key: String -> ParticipantId.fromCanonicalId(key) }.toKeyDeserializer()),
            )
        }
    }
}
