package com.zalreza.gogodroid.server;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Sends the Facebook SDK's Graph requests to FacebookGraphStandIn while one runs: a Robolectric
 * shadow of GraphRequest's connection (the SDK's graph domain setting only swaps the domain of an
 * https address). The connection is made as the SDK makes it, less its chunked streaming mode,
 * which the device's HttpURLConnection ignores on a GET and the JDK's turns into a body it can't
 * write. Used with @Config(shadows = ShadowGraphRequest.class).
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest
{
    static volatile String sGraphRoot;

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException
    {
        String strRoot = sGraphRoot;
        URL target = strRoot != null && url.getHost().startsWith("graph.") ? new URL(strRoot + url.getFile()) : url;
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
