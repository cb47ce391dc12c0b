/*
 * Runs a GET synchronously: it queues a request whose RequestFuture serves as both listener and
 * error listener, blocks on that future, then creates a fresh T through its no-argument
 * constructor and calls selfLoadFromJSON on the JSON body to build the result. Up to three
 * attempts are made. A server reply carrying error code 1002 or 1004 triggers a fresh login before
 * the next attempt, and other failures are logged and retried. The result is null after an
 * interrupt or when every attempt fails.
 */
package com.talsanix.client.comm;

import android.content.Context;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.UserManager;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class BlockingRequest <T extends JSONDeserializer<T>>
{
    /**
     * Url is the endpoint without a query, and constructURL URL-encodes any params into it. The
     * context is used only to build the queue on first use and to log in again.
     */
    public T performRequest(Context context, String Url, Class<T> clsImpl, Map<String,String> params)
    {
        final int MAX_RETRIES = 3;

        if (!NetworkRequestQueue.isInitialized())
            NetworkRequestQueue.Init(context.getApplicationContext());

        // Cancels any queued or running UI_GET_DATA requests, which includes earlier blocking
        // calls to PLACES_GET or EVENTS_GET, because PlacerObjectRequest gives those URLs that
        // tag.
        NetworkRequestQueue.cancelTag(PlacerObjectRequest.COMM_TAG.UI_GET_DATA);

        for (int i = 0; i < MAX_RETRIES; i++)
        {
            try
            {
                // give the access token a chance to arrive
                if (!PlacerObjectRequest.hasAccessToken())
                    Thread.sleep(2000);

                RequestFuture<JSONObject> future = RequestFuture.newFuture();

                // method 0 is GET
                NetworkRequestQueue.add(new
                        PlacerObjectRequest(0, PlacerObjectRequest.constructURL(Url, params), null, future, future));

                // this call will block !
                JSONObject o = future.get();

                T inst;

                // T needs a public no-argument constructor. A failure here lands in the catch
                // clauses below and uses up an attempt, and the same failure repeats on the next
                // attempt.
                inst = clsImpl.newInstance();


                return inst.selfLoadFromJSON(o);

            } catch (InterruptedException e) {
                return null;
            } catch (ExecutionException e) {

                // The future carries the Volley error as the cause. A null cause skips all
                // handling, and the loop goes straight to the next attempt.
                VolleyError err = (VolleyError) e.getCause();

                if (err != null)
                    if (err.networkResponse != null)
                    {
                        ServerError serverError = null;

                        try
                        {
                            // The error body is parsed as JSON. A non-JSON body throws here, which
                            // leaves serverError null so the raw text is logged below.
                            serverError = new ServerError(new JSONObject(new String(err.networkResponse.data)));
                        }
                        catch (Exception ignored) {}

                        if(serverError == null)
                        {
                            String desc = "Unable to parse:" + (new String(err.networkResponse.data));
                            PlacerLogger.errorWithLogcat( "Placer: error - " + desc);
                        }
                        else if (serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_USER_NOT_LOGGED_IN ||
                                serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_MISSING_ACCESS_TOKEN)
                        {
                            PlacerLogger.e("calling login after USER_NOT_LOGGED_IN error");
                            try
                            {
                                // Logs in again and waits 2 s so the next attempt can carry the
                                // new token. An interrupt here ends all attempts at once.
                                UserManager.loginNow(context);
                                Thread.sleep(2000);
                            } catch (InterruptedException ignored) {
                                return null;
                            }
                        }
                        else
                        {
                            PlacerLogger.e(err.networkResponse.toString());
                            PlacerLogger.errorWithLogcat("Placer: error - " + serverError.toString());
                        }
                    }
                    else
                    {
                        PlacerLogger.errorWithLogcat("Placer: error - " + err.getMessage());
                    }
            } catch (InstantiationException e) {
                PlacerLogger.errorWithLogcat("Placer: error - " + e.getMessage());

            } catch (IllegalAccessException e) {
                PlacerLogger.errorWithLogcat("Placer: error - " + e.getMessage());
            }
        }

        return null;
    }

}
