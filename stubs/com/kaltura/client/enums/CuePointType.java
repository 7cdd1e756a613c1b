// Stand-in for the API client's CuePointType enum (the real client is not available here).
package com.kaltura.client.enums;

public enum CuePointType {
    QUIZ_QUESTION, QUIZ_ANSWER, THUMB, ANNOTATION
}
