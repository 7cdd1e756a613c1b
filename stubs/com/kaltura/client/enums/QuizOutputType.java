// Stand-in for the API client's QuizOutputType enum (the real client is not available here).
package com.kaltura.client.enums;

public enum QuizOutputType {
    PDF
}
