package com.belranor.ling.chat.entity;

/** What a chat Event tells about. */
public enum EventType {
    /** A conversation was made; the event carries it. */
    createConversation
}
