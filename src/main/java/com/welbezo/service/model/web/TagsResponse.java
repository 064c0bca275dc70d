/*
 * Holder for a single list of Tag objects.
 */
package com.welbezo.service.model.web;

import com.welbezo.service.model.Tag;

import java.util.ArrayList;

public class TagsResponse {

    public ArrayList<Tag> tags;
}
