package com.welbezo.listeners;

import com.welbezo.service.model.Tag;

import java.util.List;

/**
 * Receives the list of tags the server holds for this device.
 */
public interface OnyxTagsListener {
    /**
     * Received device tags from server.
     * @param tags Device tags.
     */
    void onTagsReceived(List<Tag> tags);
}
