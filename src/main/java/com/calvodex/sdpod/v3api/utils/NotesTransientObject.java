package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * What the notes listener keeps between the write of a note and its after-write step: the users
 * mentioned in it and its attachments.
 */
public class NotesTransientObject {

    private final List<Long> mentionedUsers = new ArrayList<>();
    private final List<Long> attachments = new ArrayList<>();

    public List<Long> getMentionedUsers() {
        return mentionedUsers;
    }

    public List<Long> getAttachments() {
        return attachments;
    }
}
