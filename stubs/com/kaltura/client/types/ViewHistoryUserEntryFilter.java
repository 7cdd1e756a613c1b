// Stand-in for the API client's view history user entry filter type (the real client is not available here).
package com.kaltura.client.types;

public class ViewHistoryUserEntryFilter extends UserEntryFilter {
}
