--liquibase formatted sql

--changeset chat-service:1
CREATE TABLE chat (
    id UUID PRIMARY KEY,
    title VARCHAR(1024),
    type VARCHAR(32) NOT NULL,
    tenant_id UUID NOT NULL,
    last_message_id UUID,
    icon_id UUID,
    sort_date TIMESTAMP WITH TIME ZONE NOT NULL,
    sync_date TIMESTAMP WITH TIME ZONE NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE chat_deletion (
    chat_id UUID PRIMARY KEY,
    profile_id VARCHAR(64) NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE chat_message (
    id UUID PRIMARY KEY,
    chat_id UUID NOT NULL,
    author VARCHAR(64) NOT NULL,
    type VARCHAR(32) NOT NULL,
    message TEXT,
    cited_message_id UUID,
    payload TEXT,
    edited_at TIMESTAMP WITH TIME ZONE,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX chat_message_chat_id_created_at ON chat_message (chat_id, created_at);

CREATE TABLE chat_message_attachment (
    id UUID PRIMARY KEY,
    message_id UUID NOT NULL REFERENCES chat_message (id),
    document_id UUID NOT NULL,
    document_version_id UUID NOT NULL,
    mime_type VARCHAR(255) NOT NULL,
    file_name VARCHAR(1024) NOT NULL,
    file_size BIGINT NOT NULL,
    height INTEGER,
    width INTEGER,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX chat_message_attachment_message_id ON chat_message_attachment (message_id);

CREATE TABLE chat_message_reaction (
    message_id UUID NOT NULL,
    profile_id VARCHAR(64) NOT NULL,
    reaction VARCHAR(255) NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
    PRIMARY KEY (message_id, profile_id)
);

CREATE TABLE chat_participant (
    chat_id UUID NOT NULL,
    participant_id VARCHAR(64) NOT NULL,
    permission_type VARCHAR(32) NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
    PRIMARY KEY (chat_id, participant_id)
);
CREATE INDEX chat_participant_participant_id ON chat_participant (participant_id);

CREATE TABLE chat_read_date (
    chat_id UUID NOT NULL,
    profile_id VARCHAR(64) NOT NULL,
    read_date TIMESTAMP WITH TIME ZONE NOT NULL,
    marked_as_unread BOOLEAN NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
    PRIMARY KEY (chat_id, profile_id)
);

CREATE TABLE chat_settings (
    chat_id UUID NOT NULL,
    profile_id VARCHAR(64) NOT NULL,
    muted BOOLEAN NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
    PRIMARY KEY (chat_id, profile_id)
);

CREATE TABLE mail_settings (
    profile_id VARCHAR(64) PRIMARY KEY,
    mail_delivery_enabled BOOLEAN,
    last_mail_delivery_date TIMESTAMP WITH TIME ZONE,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE mobile_push_token (
    token VARCHAR(1024) NOT NULL,
    mobile_platform VARCHAR(32) NOT NULL,
    public_key TEXT,
    profile_id VARCHAR(64) NOT NULL,
    locale VARCHAR(32) NOT NULL,
    ios_silence_alerts BOOLEAN NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
    PRIMARY KEY (token, mobile_platform)
);

CREATE TABLE person_mention (
    message_id UUID NOT NULL REFERENCES chat_message (id),
    profile_id VARCHAR(64) NOT NULL,
    name VARCHAR(1024) NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
    PRIMARY KEY (message_id, profile_id)
);

CREATE TABLE profile (
    id VARCHAR(64) PRIMARY KEY,
    email VARCHAR(1024),
    full_name VARCHAR(1024) NOT NULL,
    first_name VARCHAR(1024) NOT NULL,
    last_name VARCHAR(1024) NOT NULL,
    profile_url VARCHAR(2048),
    image_url VARCHAR(2048) NOT NULL,
    active BOOLEAN NOT NULL,
    blocked BOOLEAN NOT NULL,
    deleted BOOLEAN NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE removed_message_reaction_for_sync (
    message_id UUID NOT NULL,
    profile_id VARCHAR(64) NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
    PRIMARY KEY (message_id, profile_id)
);

CREATE TABLE removed_participant_profile_for_sync (
    id UUID PRIMARY KEY,
    profile_id VARCHAR(64) NOT NULL,
    chat_id UUID NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE user_group (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(1024) NOT NULL,
    tenant_id UUID NOT NULL,
    is_all_tenant_users_group BOOLEAN NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE user_group_member (
    group_id VARCHAR(64) NOT NULL,
    profile_id VARCHAR(64) NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
    PRIMARY KEY (group_id, profile_id)
);
CREATE INDEX user_group_member_profile_id ON user_group_member (profile_id);
