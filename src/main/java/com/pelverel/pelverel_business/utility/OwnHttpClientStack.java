package com.pelverel.pelverel_business.utility;

import android.net.http.AndroidHttpClient;

import com.android.volley.toolbox.HttpClientStack;

/**
 * Volley's HttpClient stack over an AndroidHttpClient, which carries the given User-Agent.
 */
public class OwnHttpClientStack extends HttpClientStack {

    public OwnHttpClientStack(AndroidHttpClient client) {
        super(client);
    }
}
