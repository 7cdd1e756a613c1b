// Stand-in for the cast library's MediaInfo (play-services-cast is not served).
package com.google.android.gms.cast;

/**
 * This class has no fields or methods here, unlike the cast library's MediaInfo.
 */
public class MediaInfo {
}
