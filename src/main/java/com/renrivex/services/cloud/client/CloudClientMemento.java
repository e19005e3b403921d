/*
 * Keeps one process-wide CloudClient in a static field. initCloudClient replaces it,
 * getCloudClient returns it, and resetCloudClient clears it, so getCloudClient yields null before
 * the first init and after a reset.
 */
package com.renrivex.services.cloud.client;

public final class CloudClientMemento {

    private static CloudClient cloudClient;

    private CloudClientMemento() {
    }

    @SuppressWarnings("rawtypes")
    public static CloudClient getCloudClient() {
        return cloudClient;
    }

    @SuppressWarnings("rawtypes")
    public static void initCloudClient(CloudClient cloudClient) {
        CloudClientMemento.cloudClient = cloudClient;
    }

    public static void resetCloudClient() {
        CloudClientMemento.cloudClient = null;
    }
}
