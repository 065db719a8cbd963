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
        supportedLocales = ApplicationConfiguration.SUPPORTED_LOCALES
        setDefaultLocale(ApplicationConfiguration.DEFAULT_LOCALE)
    }

    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        resolvers.add(AuthorizationContextResolver(authorizationService, localeResolver()))
    }

    @InitBinder
    fun initBinder(binder: WebDataBinder) {
        binder.registerCustomEditor(ChatId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure(ChatId))
        binder.registerCustomEditor(
            ChatMessageAttachmentId::class.java,
            RestConfigurationInitBinderInlinedRegisterEditorClosure2(ChatMessageAttachmentId),
        )
        binder.registerCustomEditor(ChatMessageId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure3(ChatMessageId))
        binder.registerCustomEditor(DriveDocumentId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure4(DriveDocumentId))
        binder.registerCustomEditor(
            DriveDocumentVersionId::class.java,
            RestConfigurationInitBinderInlinedRegisterEditorClosure5(DriveDocumentVersionId),
        )
        binder.registerCustomEditor(ParticipantId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure6(ParticipantId))
        binder.registerCustomEditor(ProfileId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure7(ProfileId))
        binder.registerCustomEditor(TenantId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure8(TenantId))
        binder.registerCustomEditor(UserGroupId::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure9(UserGroupId))
        binder.registerCustomEditor(MobileSyncToken::class.java, RestConfigurationInitBinderInlinedRegisterEditorClosure10(MobileSyncToken))
    }

    @Bean
    fun idJacksonCustomizer() = Jackson2ObjectMapperBuilderCustomizer { builder ->
        builder.serializerByType(
            ParticipantId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x1(RestConfigurationJackson2ObjectMapperBuilderClosure1x1),
        )
        builder.deserializerByType(
            ParticipantId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x1(
                RestConfigurationJackson2ObjectMapperBuilderClosure1x2(ParticipantId),
            ),
        )
        builder.serializerByType(
            ChatId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x2(RestConfigurationJackson2ObjectMapperBuilderClosure1x3),
        )
        builder.deserializerByType(
            ChatId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x2(RestConfigurationJackson2ObjectMapperBuilderClosure1x4(ChatId)),
        )
        builder.serializerByType(
            ChatMessageId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x3(RestConfigurationJackson2ObjectMapperBuilderClosure1x5),
        )
        builder.deserializerByType(
            ChatMessageId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x3(
                RestConfigurationJackson2ObjectMapperBuilderClosure1x6(ChatMessageId),
            ),
        )
        builder.serializerByType(
            ProfileId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x4(RestConfigurationJackson2ObjectMapperBuilderClosure1x7),
        )
        builder.deserializerByType(
            ProfileId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x4(RestConfigurationJackson2ObjectMapperBuilderClosure1x8(ProfileId)),
        )
        builder.serializerByType(
            UserGroupId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x5(RestConfigurationJackson2ObjectMapperBuilderClosure1x9),
        )
        builder.deserializerByType(
            UserGroupId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x5(
                RestConfigurationJackson2ObjectMapperBuilderClosure1x10(UserGroupId),
            ),
        )
        builder.serializerByType(
            JabberId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x6(RestConfigurationJackson2ObjectMapperBuilderClosure1x11),
        )
        builder.deserializerByType(
            JabberId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x6(RestConfigurationJackson2ObjectMapperBuilderClosure1x12(JabberId)),
        )
        builder.serializerByType(
            ChatMessageAttachmentId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x7(RestConfigurationJackson2ObjectMapperBuilderClosure1x13),
        )
        builder.deserializerByType(
            ChatMessageAttachmentId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x7(
                RestConfigurationJackson2ObjectMapperBuilderClosure1x14(ChatMessageAttachmentId),
            ),
        )
        builder.serializerByType(
            DriveDocumentId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x8(RestConfigurationJackson2ObjectMapperBuilderClosure1x15),
        )
        builder.deserializerByType(
            DriveDocumentId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x8(
                RestConfigurationJackson2ObjectMapperBuilderClosure1x16(DriveDocumentId),
            ),
        )
        builder.serializerByType(
            DriveDocumentVersionId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x9(RestConfigurationJackson2ObjectMapperBuilderClosure1x17),
        )
        builder.deserializerByType(
            DriveDocumentVersionId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x9(
                RestConfigurationJackson2ObjectMapperBuilderClosure1x18(DriveDocumentVersionId),
            ),
        )
        builder.serializerByType(
            MobileImageId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x10(RestConfigurationJackson2ObjectMapperBuilderClosure1x19),
        )
        builder.deserializerByType(
            MobileImageId::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x10(RestConfigurationJackson2ObjectMapperBuilderClosure1x20),
        )
        builder.serializerByType(
            MobileSyncToken::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddSerializerClosure0x11(RestConfigurationJackson2ObjectMapperBuilderClosure1x21),
        )
        builder.deserializerByType(
            MobileSyncToken::class.java,
            RestConfigurationJackson2ObjectMapperBuilderLambdaInlinedAddDeserializerClosure0x11(
                RestConfigurationJackson2ObjectMapperBuilderClosure1x22(MobileSyncToken),
            ),
        )
        builder.postConfigurer { objectMapper ->
            objectMapper.registerModule(
                SimpleModule()
                    .addKeyDeserializer(ParticipantId::class.java, { key: String -> ParticipantId.fromCanonicalId(key) }.toKeyDeserializer()),
            )
        }
    }
}
