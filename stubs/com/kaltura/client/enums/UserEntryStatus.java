// Stand-in for the API client's UserEntryStatus enum (the real client is not available here).
package com.kaltura.client.enums;

public enum UserEntryStatus {
    ACTIVE, DELETED, QUIZ_SUBMITTED
}
