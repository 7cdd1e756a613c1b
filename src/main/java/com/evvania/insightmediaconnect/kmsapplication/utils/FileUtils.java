/*
 * Defines the three media kinds that upload code branches on.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils;

public class FileUtils {

    public enum MediaType {
        IMAGE, AUDIO, VIDEO
    }
}
