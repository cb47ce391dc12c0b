/*
 * Keeps one static Volley request queue that requests pass through. Init builds and starts it, add
 * queues requests, and the cancel methods drop requests by the COMM_TAG each PlacerObjectRequest
 * sets. Calls made before Init do nothing, so requests added then are never sent.
 */
package com.talsanix.client.comm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class NetworkRequestQueue {

    private static final String DEFAULT_CACHE_DIR = "volley";

    private static RequestQueue mQ = null;

    public static void Init (Context context)
    {
        // Each call builds and starts a new queue and replaces the stored reference.
        mQ = myNewRequestQueue(context, null);
    }

    public static boolean isInitialized()
    {
        return (mQ != null);
    }


    public static void add(Request request)
    {
        if (mQ != null)
            mQ.add(request);

    }

    public static void cancelAll()
    {
        if (mQ != null)
            for (PlacerObjectRequest.COMM_TAG tag : PlacerObjectRequest.COMM_TAG.values())
                mQ.cancelAll(tag);
    }

    public static void cancelTag(PlacerObjectRequest.COMM_TAG tag)
    {
        if (mQ != null)
            mQ.cancelAll(tag);
    }

    public static RequestQueue myNewRequestQueue(Context context, HttpStack stack)
    {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        // This fallback agent is used when package info can't be read, and only by the
        // HttpClientStack branch.
        String userAgent = "volley/0";
        try
        {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        if (stack == null)
        {
            // Uses HurlStack on API 9 and later. The older path uses the Apache client with the
            // agent built above.
            if (Build.VERSION.SDK_INT >= 9)
                stack = new HurlStack();
            else
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
        }

        BasicNetwork network = new BasicNetwork(stack);

        // Passes one network dispatcher thread, so requests reach the network one at a time in
        // priority order. Cached responses live in the "volley" folder under the app cache
        // directory.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 1);

        queue.start();

        return queue;
    }
}
