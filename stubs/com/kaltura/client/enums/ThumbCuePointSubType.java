// Stand-in for the API client's ThumbCuePointSubType enum (the real client is not available here).
package com.kaltura.client.enums;

public enum ThumbCuePointSubType {
    SLIDE, CHAPTER
}
