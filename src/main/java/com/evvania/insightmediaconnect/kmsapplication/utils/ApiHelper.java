package com.evvania.insightmediaconnect.kmsapplication.utils;

import com.kaltura.client.Client;
import com.kaltura.client.Configuration;
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;

/**
 * Builds API clients for the portal's service URL.
 */
public final class ApiHelper {

    private ApiHelper() {
    }

    /**
     * A client with the session ks, pointed at the configured service URL when the config is loaded.
     */
    public static Client getClient(String ks) {
        // Before the config loads, the endpoint is null.
        KMSConfig config = KMS.getInstance(KMSApplication.get()).getConfig();
        return getClient(ks, config != null ? config.getServiceUrl() : null);
    }

    /**
     * Each call builds a new client. Every request built with it carries this ks.
     */
    public static Client getClient(String ks, String serviceUrl) {
        Configuration configuration = new Configuration();
        configuration.setEndpoint(serviceUrl);
        Client client = new Client(configuration);
        client.setKs(ks);
        return client;
    }
}
