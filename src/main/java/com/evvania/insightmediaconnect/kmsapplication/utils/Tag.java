package com.evvania.insightmediaconnect.kmsapplication.utils;

/**
 * A tag that can be tapped, see OnTagClickListener.
 */
public class Tag {
}
