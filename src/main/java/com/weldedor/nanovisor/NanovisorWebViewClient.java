/*
 * Intercepts WebView resource loads by fetching http and https URLs itself through
 * HttpURLConnection and giving WebView the fully buffered body as a WebResourceResponse. A 301,
 * 302 or 303 that automatic redirect following leaves behind gets one more request by hand. Each
 * request sends the User-Agent value that setUserAgent stores in a static field; before that
 * method runs, the value sent is an empty string. Other schemes, unparseable URLs and responses
 * without a Content-Type return null, leaving the load to WebView; any other failure yields an
 * empty text/plain response.
 */
package com.weldedor.nanovisor;

import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NanovisorWebViewClient extends WebViewClient
{
	private static final int CHUNK_BUFFER_SIZE = 32768;
	/**
	 * The scheme is matched ignoring case, so HTTPS counts; any other scheme skips interception.
	 */
	private final static boolean isValidUrl(URL url)
	{
		String currentProtocol = url.getProtocol();
		return "https".equalsIgnoreCase(currentProtocol) || "http".equalsIgnoreCase(currentProtocol);
	}

	private static boolean mayCarryCookies(URL from, URL to)
	{
		if (from.getHost() == null || !from.getHost().equalsIgnoreCase(to.getHost())) {
			return false;
		}
		return !("https".equalsIgnoreCase(from.getProtocol()) && !"https".equalsIgnoreCase(to.getProtocol()));
	}

	public static String userAgentRetrieved = "";
	public static String userAgent="User-Agent";
	/**
	 * Copies the WebView's user-agent string into a JVM system property named User-Agent and reads
	 * it back into userAgentRetrieved for later requests.
	 */
	public static void setUserAgent(WebSettings mSettings) {
		System.setProperty(userAgent, mSettings.getUserAgentString());
		userAgentRetrieved = System.getProperty(userAgent);
	}
	
	private static final String TAG = NanovisorWebViewClient.class.getSimpleName();
	/**
	 * Each connection whose body was buffered is added here and removed in the finally block, so
	 * the list only holds connections still being handled.
	 */
	private static List<HttpURLConnection> urlConnections = Collections.synchronizedList(new ArrayList<HttpURLConnection>());

	
    @Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    	HttpURLConnection urlConnection = null, urlConnectionOutDated = null;
    	WebResourceResponse textContentResponse = null;
    	boolean redirect = false; // if original request is redirected (301, 302 and 303 response)
    	try{
    		URL myUrl = new URL(url);
    		if(isValidUrl(myUrl)){
    			urlConnection = (HttpURLConnection)myUrl.openConnection();
    			urlConnection.setInstanceFollowRedirects(true);
    			urlConnection.setRequestProperty("User-Agent", userAgentRetrieved);;
    			// This call sends the request and blocks until the status line arrives.
    			int status = urlConnection.getResponseCode();
    			// HttpURLConnection's automatic following does not cross between http and https,
    			// so such a redirect still arrives here as a 3xx status. Only one extra hop is
    			// made.
    			if (status != HttpURLConnection.HTTP_OK
                        && (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)) {
                    // get redirect url from "location" header field
                    String newUrl = urlConnection.getHeaderField("Location");

                    // carry the cookie over to the new request when it stays on the same host without leaving https
                    String cookies = urlConnection.getHeaderField("Set-Cookie");
                    // The first connection is kept so it can be disconnected once the redirected
                    // request is done.
                    urlConnectionOutDated = urlConnection;
                    // open the new connection again
                    URL redirectUrl = new URL(newUrl);
                    urlConnection = (HttpURLConnection) redirectUrl.openConnection();
                    if (mayCarryCookies(myUrl, redirectUrl)) {
                        urlConnection.setRequestProperty("Cookie", cookies);
                    }
                    urlConnection.setRequestProperty("User-Agent", userAgentRetrieved);
                    redirect = true;
                }
    			// After a redirect, urlConnection is the target connection, so the type, length
    			// and body all come from the final response.
    			String cType = urlConnection.getContentType();
    			String cEnc = null;
    			int connLen = urlConnection.getContentLength();
    			// Splits off parameters: "text/html; charset=UTF-8" gives type "text/html" and
    			// encoding "UTF-8". Content-Encoding names a compression, not a character set, so
    			// it is not used here.
    			if(cType!=null){
    				String tokens[] = cType.split(";");
    				cType = tokens[0].trim();
    				if(cEnc==null&&tokens.length>1){
    					cEnc = tokens[1];
    					if(cEnc.indexOf('=')!=-1){
    						String encTokens[] = cEnc.split("=");
    						cEnc = encTokens[1].trim();
    					}
    				}
    			}
    			// A missing (-1) or zero length falls back to 2048, used only as the buffer's
    			// starting capacity; the buffer grows as needed.
    			if(connLen<=0){
    				connLen = 2048;
    			}
    			if(cType!=null){
        			BufferedInputStream input = new BufferedInputStream(urlConnection.getInputStream());
        			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(connLen);
        			int bufferSize = 2048;
        			byte[] buffer = new byte[bufferSize];
        			int read = 0;
        			while ((read = input.read(buffer)) != -1) {
        				byteBuffer.write(buffer, 0, read);
        			}
        			input.close();
        			// The body is fully copied into memory, so the response stream no longer needs
        			// the connection that is disconnected just below.
        			byte[] plainText = byteBuffer.toByteArray();
        			InputStream plainStream = new ByteArrayInputStream(plainText);
        			textContentResponse= new WebResourceResponse(cType,cEnc,plainStream);
        			urlConnections.add(urlConnection);
    			}
    			if(redirect) {
                    urlConnectionOutDated.disconnect();
                }
    			urlConnection.disconnect();
    		}
    	}catch (MalformedURLException e) {
            // The response stays null, so WebView loads the URL itself.
            Log.i(TAG, "Ignoring URL", e);	
        }catch(Exception e){
        Log.e(TAG, "Failed to handle URL", e);
        String blankData = "";
        ByteArrayInputStream EMPTY = new ByteArrayInputStream(blankData.getBytes());
        // Serves an empty resource in place of the failed one instead of handing the load back to
        // WebView.
        textContentResponse = new WebResourceResponse("text/plain", "utf-8", EMPTY);	        
      }finally{
        // Runs on every path, so connections are also closed when an exception skipped the
        // disconnects above, and the connection always leaves urlConnections.
        if(urlConnectionOutDated!=null){
            urlConnectionOutDated.disconnect();
        }
        if(urlConnection!=null){
            urlConnection.disconnect();
            urlConnections.remove(urlConnection);
        }
      }
		return textContentResponse != null ? textContentResponse : null;
    } 
    
  
}
