/*
 * Wraps another URLStreamHandler and passes each overridable operation to it by calling the
 * wrapped handler's protected methods through reflective Method objects, each looked up once and
 * cached. Any connection opened through it that is an HttpURLConnection may get extra request
 * properties, depending on Nanovisor.getXForwardIP and the engine's flags. The operations that
 * write into a URL (parseURL and both setURL overloads) briefly point the URL's own handler field
 * at the wrapped handler. They do this under a lock on that URL and restore this wrapper
 * afterwards. Most failures are logged and turned into a default result (null, false or 0) rather
 * than thrown.
 */
package com.weldedor.nanovisor;

import com.weldedor.common.logging.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

// Decorate the URLStreamHandler to intercept access: every call is delegated to the
// wrapped handler, and HTTP connections get the forwarding headers added.
public class NanovisorURLStreamHandler extends URLStreamHandler
{
    public static final String TAG = "NanovisorURLStrmHndlr";
    private static final boolean useConnectionDecorator = false;
    
    /**
     * The handler that receives every reflective invoke. It is set once in the constructor and
     * never replaced.
     */
    private URLStreamHandler impl;
    /**
     * The field of java.net.URL that holds a URL's handler. It stays null when URL declares no
     * field of a URLStreamHandler type, and then the parse and set methods call the wrapped
     * handler without swapping.
     */
    private Field field_URL_streamHandler;
    
    // the wrapped handler's protected methods are called through reflection to preserve its default behavior
    private Method method_openConnection;
    /**
     * Each of these stays null until its override is first called, and is then reused for the life
     * of this wrapper.
     */
    private Method method_setURLdeprecated;
    private Method method_setURL;
    private Method method_toExternalForm;
    private Method method_equals;
    private Method method_getDefaultPort;
    private Method method_getHostAddress;
    private Method method_hashCode;
    private Method method_hostsEqual;
    private Method method_sameFile;
    private Method method_openConnectionProxy;
    private Method method_parseURL;

    /**
     * Only stores the handler and locates the URL field; no reflective method is resolved here.
     */
    public NanovisorURLStreamHandler(URLStreamHandler implHandler) {
        super();
        
        impl = implHandler;
        
        Field[] fields = URL.class.getDeclaredFields();
        for (Field field : fields) {
            // The scan stops at the first field, in getDeclaredFields order, whose type is
            // URLStreamHandler or a subtype of it.
            if (URLStreamHandler.class.isAssignableFrom(field.getType())) {
                field_URL_streamHandler = field;
                // Lets the parse and set methods write the field from outside java.net, since URL
                // does not expose it.
                field_URL_streamHandler.setAccessible(true);
                break;
            }
        }
    }
    
	/**
	 * Each reflective Method is looked up on first use and reused afterwards. An IOException or
	 * unchecked exception from the wrapped handler is rethrown; any other failure is logged and
	 * yields a null connection instead of an exception, so callers must be ready for null.
	 */
	@Override
    public URLConnection openConnection(URL uRL) throws IOException {
	    Object urlConnection = null;
	    
        try {
            if(method_openConnection == null) {
                // The method is looked up on URLStreamHandler rather than on the wrapped class, so
                // the lookup works even when that class does not declare the method itself.
                // Method.invoke still dispatches to the wrapped handler's override.
                method_openConnection = URLStreamHandler.class.getDeclaredMethod("openConnection", new Class[] {URL.class});
                method_openConnection.setAccessible(true);
            }
            urlConnection = method_openConnection.invoke(impl, uRL);

            // HttpsURLConnection extends HttpURLConnection, so both schemes get headers, while
            // file or jar connections are returned untouched. The properties are added before the
            // caller connects, because request properties cannot be added to a connection that is
            // already established.
            if(urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
                // A non-null address selects the first branch, where each of the two headers has
                // its own engine flag. With a null address, only a Via header carrying a different
                // value can be added, and only when interceptors are set.
                String host = Nanovisor.getXForwardIP(uRL);
                if (host != null) {
                    if (Nanovisor.getEngine().addXForwardedForHeader()) {
                        // addRequestProperty appends to any values already set for the name,
                        // whereas a later setRequestProperty by the caller would replace them.
                        httpConnection.addRequestProperty("X-Forwarded-For", host);
                    }
                    if (Nanovisor.getEngine().addViaHeader()) {
                        httpConnection.addRequestProperty("Via", "1.1 kwicr");
                    }
                } else if(Nanovisor.interceptorsAreSet()) {
                    if (Nanovisor.getEngine().addViaHeader()) {
                        httpConnection.addRequestProperty("Via", "1.1 kwicr_noaccel");
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.error(TAG, "%s in openConnection: %s", ex.getClass().getSimpleName(), ex.getMessage());
            // InvocationTargetException wraps whatever the wrapped handler threw. A
            // MalformedURLException, being an IOException, therefore reaches the caller, while a
            // lookup failure such as NoSuchMethodException ends in a null return.
            if (ex instanceof InvocationTargetException) {
                Throwable t = ex.getCause();
                if (t instanceof IOException) throw (IOException) t;
                if (t instanceof RuntimeException) throw (RuntimeException) t;
            }
            // This also drops a connection that opened successfully if adding a header threw
            // afterwards.
            urlConnection = null;
        }

        return (URLConnection)urlConnection;
    }
	
    /**
     * Same header rules and failure behaviour as the single-argument overload, with the
     * proxy passed through to the wrapped handler.
     */
    @Override
    public URLConnection openConnection(URL uRL, Proxy proxy) throws IOException {
        Object urlConnection = null;
        
        try {
            if(method_openConnectionProxy == null) {
                // The two-argument overload is resolved and cached separately from the
                // one-argument one.
                method_openConnectionProxy = URLStreamHandler.class.getDeclaredMethod("openConnection", new Class[] {URL.class, Proxy.class});
                method_openConnectionProxy.setAccessible(true);
            }
            // The proxy is passed through unchanged; the header choice below depends only on the
            // URL.
            urlConnection = method_openConnectionProxy.invoke(impl, uRL, proxy);

            if(urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
                String host = Nanovisor.getXForwardIP(uRL);
                if (host != null) {
                    if (Nanovisor.getEngine().addXForwardedForHeader()) {
                        httpConnection.addRequestProperty("X-Forwarded-For", host);
                    }
                    if (Nanovisor.getEngine().addViaHeader()) {
                        httpConnection.addRequestProperty("Via", "1.1 kwicr");
                    }
                } else if(Nanovisor.interceptorsAreSet()) {
                    if (Nanovisor.getEngine().addViaHeader()) {
                        httpConnection.addRequestProperty("Via", "1.1 kwicr_noaccel");
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.error(TAG, "%s in openConnection: %s", ex.getClass().getSimpleName(), ex.getMessage());
            if (ex instanceof InvocationTargetException) {
                Throwable t = ex.getCause();
                if (t instanceof IOException) throw (IOException) t;
                if (t instanceof RuntimeException) throw (RuntimeException) t;
            }
            urlConnection = null;
        }

        return (URLConnection)urlConnection;
    }


    /**
     * URL's constructors call this while filling in a new URL. The delegate parses spec between
     * start and limit and stores the parts back into the URL.
     */
    @Override
	public void parseURL(URL u, String spec, int start, int limit) {
        try {
            if(method_parseURL == null) {
                method_parseURL = URLStreamHandler.class.getDeclaredMethod("parseURL", new Class[] {URL.class, String.class, int.class, int.class});
                method_parseURL.setAccessible(true);
            }

            // The swap is needed because the base setURL, which the default parseURL calls on its
            // own handler, throws SecurityException when the URL's handler is not that handler.
            // Without the swap, the wrapped handler would refuse its own write.
            if (field_URL_streamHandler != null) {
                // temporarily give the URL the wrapped handler while it is delegated to, then restore this one
                synchronized (u) {
                    field_URL_streamHandler.set(u, impl);

                    try {
                        method_parseURL.invoke(impl, u, spec, start, limit);
                    } finally {
                        field_URL_streamHandler.set(u, this);
                    }
                }
            } else {
                method_parseURL.invoke(impl, u, spec, start, limit);  
            }
        }
        catch (InvocationTargetException ex) {
            // Failures are logged, and an unchecked exception from the delegate is rethrown so the
            // URL constructor can report it. The cause is unwrapped so the log shows the
            // delegate's own stack trace.
            Throwable t = ex.getCause();
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw, true));
            Log.error(TAG, "delegated parseURL threw %s: %s", t.getClass().getSimpleName(), sw.toString());
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
        }
        catch (Exception ex) {
            // Lookup and field-access failures are only logged, so the URL constructor carries on
            // as if parsing had succeeded.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw, true));
            Log.error(TAG, "%s in parseURL: %s", ex.getClass().getSimpleName(), sw.toString());
        }
    }
	
	/**
	 * Returns false when the reflective call fails, so a failure reads as different files.
	 */
	@Override
	public boolean sameFile(URL u1, URL u2) {
	    boolean sameFile = false;
	    
	    try {
	        if(method_sameFile == null) {
	            method_sameFile = URLStreamHandler.class.getDeclaredMethod("sameFile", new Class[]{URL.class, URL.class});
	            method_sameFile.setAccessible(true);
	        }
    	    sameFile = (Boolean)method_sameFile.invoke(impl, u1, u2);
	    } catch (Exception ex) {
            Log.debug(TAG, "%s in sameFile: %s", ex.getClass().getSimpleName(), ex.getMessage());
	    }
	    
	    return sameFile;
	}
	
		
	/**
	 * Uses the same handler swap as parseURL, for the same SecurityException rule. Unlike
	 * parseURL, failures here are logged at debug level and never rethrown.
	 */
	@Override
	public void setURL(URL u, String proto, String host, int port, String auth, String user, String path, String query, String ref) {
        try {
            if(method_setURL == null) {
                method_setURL = URLStreamHandler.class.getDeclaredMethod("setURL", new Class[]{URL.class, String.class, String.class, int.class, String.class, String.class, String.class, String.class, String.class});
                method_setURL.setAccessible(true);
            }
            if (field_URL_streamHandler != null) {
                synchronized (u) {
                    field_URL_streamHandler.set(u, impl);

                    try {
                        method_setURL.invoke(impl, u, proto, host, port, auth, user, path, query, ref);
                    } finally {
                        field_URL_streamHandler.set(u, this);
                    }
                }
            } else {
                method_setURL.invoke(impl, u, proto, host, port, auth, user, path, query, ref);
            }
        } catch (Exception ex) {
            Log.debug(TAG, "%s in setURL: %s", ex.getClass().getSimpleName(), ex.getMessage());
        }
	}
	
	/**
	 * The older form takes file as one string instead of separate path and query; otherwise it
	 * behaves like the overload above.
	 */
	@Override
	@Deprecated
	public void setURL(URL u, String proto, String host, int port, String file, String ref) {
        try {
            if(method_setURLdeprecated == null) {
                method_setURLdeprecated = URLStreamHandler.class.getDeclaredMethod("setURL", new Class[]{URL.class, String.class, String.class, int.class, String.class, String.class});
                method_setURLdeprecated.setAccessible(true);
            }
            if (field_URL_streamHandler != null) {
                synchronized (u) {
                    field_URL_streamHandler.set(u, impl);

                    try {
                        method_setURLdeprecated.invoke(impl, u, proto, host, port, file, ref);
                    } finally {
                        field_URL_streamHandler.set(u, this);
                    }
                }
            } else {
                method_setURLdeprecated.invoke(impl, u, proto, host, port, file, ref);
            }
        } catch (Exception ex) {
            Log.debug(TAG, "%s in setURL(deprecated): %s", ex.getClass().getSimpleName(), ex.getMessage());
        }
	}
	
	/**
	 * URL.toString calls this through the URL's handler, so a failed reflective call makes it
	 * yield null.
	 */
	@Override
	public String toExternalForm(URL u) {
	    String externalForm = null;

	    try {
	        if(method_toExternalForm == null) {
	            method_toExternalForm = URLStreamHandler.class.getDeclaredMethod("toExternalForm", new Class[]{URL.class});
	            method_toExternalForm.setAccessible(true);
	        }
    	    externalForm = (String)method_toExternalForm.invoke(impl, u);
	    } catch (Exception ex) {
            Log.debug(TAG, "%s in toExternalForm: %s", ex.getClass().getSimpleName(), ex.getMessage());
	    }
	    
	    return externalForm;
	}
	
	/**
	 * This backs URL.equals; it returns false on any failure.
	 */
	@Override
	public boolean equals(URL u1, URL u2) {
	    boolean equals = false;
	    
	    try {
	        if(method_equals == null) {
	            method_equals = URLStreamHandler.class.getDeclaredMethod("equals", new Class[]{URL.class, URL.class});
	            method_equals.setAccessible(true);
	        }
    	    equals = (Boolean)method_equals.invoke(impl, u1, u2);
	    } catch (Exception ex) {
            Log.debug(TAG, "%s in equals: %s", ex.getClass().getSimpleName(), ex.getMessage());
	    }
	    
	    return equals;
	}
	
	/**
	 * This backs URL.getDefaultPort; it returns 0 when the call fails.
	 */
	@Override
    public int getDefaultPort() {
        int port = 0;

        try {
            if(method_getDefaultPort == null) {
                method_getDefaultPort = URLStreamHandler.class.getDeclaredMethod("getDefaultPort", new Class[]{});
                method_getDefaultPort.setAccessible(true);
            }
            port = (Integer)method_getDefaultPort.invoke(impl);
        } catch (Exception ex) {
            Log.debug(TAG, "%s in getDefaultPort: %s", ex.getClass().getSimpleName(), ex.getMessage());
        }

        return port;
    }
	
	/**
	 * The base URLStreamHandler also returns null when the host cannot be resolved, so a null here
	 * does not tell the caller which of the two happened.
	 */
	@Override
	public InetAddress getHostAddress(URL u) {
	    InetAddress address = null;
	    
        try {
            if(method_getHostAddress == null) {
                method_getHostAddress = URLStreamHandler.class.getDeclaredMethod("getHostAddress", new Class[]{URL.class});
                method_getHostAddress.setAccessible(true);
            }
            address = (InetAddress)method_getHostAddress.invoke(impl, u);
        } catch (Exception ex) {
            Log.debug(TAG, "%s in getHostAddress: %s", ex.getClass().getSimpleName(), ex.getMessage());
        }
        
        return address;
	}
	
	/**
	 * This backs URL.hashCode; it returns 0 on failure.
	 */
	@Override
    public int hashCode(URL u) {
        int hashCode = 0;

        try {
            if(method_hashCode == null) {
                method_hashCode = URLStreamHandler.class.getDeclaredMethod("hashCode", new Class[]{URL.class});
                method_hashCode.setAccessible(true);
            }
            hashCode = (Integer)method_hashCode.invoke(impl, u);
        } catch (Exception ex) {
            Log.debug(TAG, "%s in hashCode: %s", ex.getClass().getSimpleName(), ex.getMessage());
        }
        
        return hashCode;
    }
	
	/**
	 * Returns false when the reflective call fails.
	 */
	@Override
	public boolean hostsEqual(URL u1, URL u2) {
	    boolean equals = false;
	    
        try {
            if(method_hostsEqual == null) {
                method_hostsEqual = URLStreamHandler.class.getDeclaredMethod("hostsEqual", new Class[]{URL.class, URL.class});
                method_hostsEqual.setAccessible(true);
            }
            equals = (Boolean)method_hostsEqual.invoke(impl, u1, u2);
        } catch (Exception ex) {
            Log.debug(TAG, "%s in hostsEqual: %s", ex.getClass().getSimpleName(), ex.getMessage());
        }
        
        return equals;
	}
}
