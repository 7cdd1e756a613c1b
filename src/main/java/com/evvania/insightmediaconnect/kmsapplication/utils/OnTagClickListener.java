/*
 * Single-method callback that hands a clicked Tag to its implementer.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils;

public interface OnTagClickListener {
    void onTagClick(Tag tag);
}
