// Stand-in for the API client's QuestionType enum (the real client is not available here).
package com.kaltura.client.enums;

public enum QuestionType {
    MULTIPLE_CHOICE_ANSWER, TRUE_FALSE, REFLECTION_POINT, OPEN_QUESTION
}
