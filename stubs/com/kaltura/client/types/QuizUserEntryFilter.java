// Stand-in for the API client's quiz user entry filter type (the real client is not available here).
package com.kaltura.client.types;

public class QuizUserEntryFilter extends UserEntryFilter {
}
