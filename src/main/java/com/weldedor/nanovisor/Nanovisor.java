/*
 * Static entry point that lazily picks one engine and forwards nearly every public call to it. It
 * also has helpers that tag outgoing HTTP requests and turn per-request OkHttp 3 statistics into
 * analytics events. Callers fill an Options object, directly or through configure, and start()
 * resolves the configuration server host before passing both to the engine. The OkHttp
 * interceptors ask the engine's selectFn which headers to add and whether to report. When
 * reporting, an observer on the request hands the finished stream's statistics to a background
 * task, which builds an Http metric and reports it as an HTTP_TRANSACTION event. Shared state is
 * the engine singleton, a cached configuration provider and a counter that gives each reported
 * transaction its id.
 */
package com.weldedor.nanovisor;

import android.annotation.TargetApi;
import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.weldedor.common.logging.Log;
import com.weldedor.common.util.Convert;
import com.weldedor.nanovisor.acceleration.NanovisorProxySelector;
import com.weldedor.nanovisor.acceleration.NanovisorProxySelector.SelectRVs.ViaType;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.event.Event;
import com.weldedor.nanovisor.analytics.event.EventException;
import com.weldedor.nanovisor.analytics.metrics.Http;
import com.weldedor.nanovisor.analytics.metrics.Metric;
import com.weldedor.nanovisor.sin.ConfigurationProvider;
import com.weldedor.nanovisor.sin.Parameter;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.StatisticsData;
import okhttp3.StatisticsObserver;

/**
 *  Nanovisor class, the access point into Nanovisor by developers and Nanovisor.
 */
public final class Nanovisor {
  
  public static final String TAG = Nanovisor.class.getSimpleName();
  
  private static final String STAGING_SIN_SERVER_HOST = "sin.stag.nanovisor.example";
  private static final String PRODUCTION_SIN_SERVER_HOST = "sin-prod.nanovisor.example";
  private static final String DEVELOPMENT_SIN_SERVER_HOST = "sin-dev.nanovisor.example";
  
  private static final int MIN_API_LEVEL_FOR_NANOVISOR = 14;

  /**
   * Fixed at compile time, so startNanovisor always takes the production branch, where a system
   * property can still override the host.
   */
  private static final Environment ENVIRONMENT = Environment.PRODUCTION;

  /**
   * Volatile so the double-checked locking in getEngine publishes a fully built engine to other
   * threads; once set it is never replaced by the shown code.
   */
  private static volatile INanovisorEngine ENGINE = null;
  
  /**
   * Read by openHttpURLConnection: while false, that method adds its own headers to each
   * connection it opens.
   */
  static boolean installedURLStreamHandlers = false;

  /**
   * Lazily cached by getHttpConfigProvider; stays null if fetching it fails, so the fetch is
   * retried on the next call.
   */
  private static ConfigurationProvider httpConfigProvider;

  /**
   * Source of per-transaction metric ids; atomic because several stats tasks may take ids at once.
   * It starts at 1 and resetNextHttpId restores that.
   */
  private static AtomicInteger nextHttpId = new AtomicInteger(1);

  public static enum InterceptMethod { PROXY_SELECTOR, DIRECT };
  
  public static enum Environment { PRODUCTION, STAGING, DEVELOPMENT };

  public static enum UseDPR { DEFAULT, ON, OFF };

  /**
   * Builder class for Nanovisor
   */
  public static class Options {
    /**
     * Public fields may be set directly or through the chaining setters below, each of which
     * returns this.
     */
    public Application application;
    public String licenseKey;
    /**
     * Final and initialised here, so every Options carries DIRECT and callers cannot change it.
     */
    public final InterceptMethod interceptMethod = InterceptMethod.DIRECT;
    public NanovisorStatusListener statusListener = null;
    public boolean waitForForeground = true;
    public UseDPR useDPR = UseDPR.DEFAULT;
    public boolean installURLInterceptor = true;

    public Options application(Application app) {
      this.application = app;
      return this;
    }

    public Options licenseKey(String licenseKey) {
      this.licenseKey = licenseKey;
      return this;
    }

    public Options statusListener(NanovisorStatusListener listener) {
      this.statusListener = listener;
      return this;
    }

    /**
     * Sets whether Nanovisor waits for the Application to reach the foreground before starting.
     * Enabled by default.
     */
    public Options waitForForeground(boolean waitForForeground) {
      this.waitForForeground = waitForForeground;
      return this;
    }
    
    /** Sets the DPR mode; UseDPR.DEFAULT by default.
     */
    public Options useDPR(UseDPR mode) {  
      this.useDPR = mode;
      return this;
    }

    /**
     * Sets whether the Nanovisor URL interceptor is installed.  Enabled by default.
     */
    public Options installURLInterceptor(boolean enable) {
      this.installURLInterceptor = enable;
      return this;
    }
    
    /**
     * Hands the whole Options object to startNanovisor, which adds the configuration server host
     * and starts the engine.
     */
    public void start() {
      startNanovisor(this);
    }      
  }


  /**
   * Double-checked locking: the unsynchronised null test keeps later calls cheap, and the second
   * test inside the lock stops two threads from each creating an engine. Devices below API level
   * 14 get a DummyEngine instead of the real one.
   */
  static INanovisorEngine getEngine() {
    if (ENGINE == null) {
      synchronized(Nanovisor.class) {
        if (ENGINE == null) {
          if (Build.VERSION.SDK_INT >= MIN_API_LEVEL_FOR_NANOVISOR) {
            ENGINE = new NanovisorEngine();
          } else {
            ENGINE = new DummyEngine();
          }
        }
      }
    }
    return ENGINE;
  }
  
  
  /**
   * Builder method 
   * @return new Options
   */
  public static Options configure() {
    return new Options();
  }
  
  /**
   * Shortcut for configure() with the two required values already set; the caller can keep
   * chaining before start().
   */
  public static Options configure(Application application, String licenseKey) {
    return configure().application(application).licenseKey(licenseKey);
  }

  /**
   * Picks the configuration server host for the compiled-in environment. In production the JVM
   * system property nanovisor.sin.host, when present, replaces the built-in host.
   */
  private static void startNanovisor(Options opts) {
    String sinHost = null;
    if (ENVIRONMENT == Environment.STAGING) {
      sinHost = STAGING_SIN_SERVER_HOST;
    }
    else if (ENVIRONMENT == Environment.DEVELOPMENT) {
      sinHost = DEVELOPMENT_SIN_SERVER_HOST;
    }
    else if (ENVIRONMENT == Environment.PRODUCTION) {
      sinHost = System.getProperty("nanovisor.sin.host", PRODUCTION_SIN_SERVER_HOST);
    }

    getEngine().startNanovisor(opts, sinHost);
  }

  
  public static void startNanovisor(Application application, String licenseKey) {
    configure(application, licenseKey).start();
  }

  /**
   * With waitForForeground false the engine is asked to start without waiting for the Application
   * to reach the foreground.
   */
  public static void startNanovisor(Application application, String licenseKey, boolean waitForForeground) {
    configure(application, licenseKey).waitForForeground(waitForForeground).start();
  }
  
  public static void setStatusListener(NanovisorStatusListener listener) {
    getEngine().setStatusListener(listener);
  }

  public static void setAuxiliaryInterceptor() {
    getEngine().setAuxiliaryInterceptor();
  }

  public static int getClientProxyPort() {
    return getEngine().getClientProxyPort();
  }
  
  public static boolean isAcceleratable(URI uri) {
    return getEngine().isAcceleratable(uri);
  }

  public static String getName() {
    return "Nanovisor";
  }

  public static String getVersion() {
    return "R3.2-2222";
  }

  public static int getBuildNumber() {
    return BuildInfo.BUILD_NUMBER;
  }

  public static String getReleaseLevel() {
    return "production";
  }
  
  /**
   * Returns the date/time the Nanovisor was built.
   */
  public static Date getBuildDate() {
    return Convert.toDateFromUtcTimestamp(BuildInfo.BUILD_DATE);
  }

  public static <T extends Application> T getApplication() {
    return getEngine().getApplication();
  }

  public static boolean isAnalyticsEnabled() {
    return getEngine().isAnalyticsEnabled();
  }
  
  public static boolean isAccelerationServiceEnabled() {
    return getEngine().isAccelerationServiceEnabled();
  }

  public static boolean isAccelerationServiceRunning() {
    return getEngine().isAccelerationServiceRunning();
  }
  
  public static List<Proxy> getAcceleratedProxyConfiguration() {
    return getEngine().getAcceleratedProxyConfiguration();
  }
  
  public static List<Proxy> getMonitorProxyConfiguration() {
    return getEngine().getMonitorProxyConfiguration();
  }
  
  public static void stopNanovisor() {
    getEngine().stopNanovisor();
  }

  public static void setSimulationMode(boolean simulate) {
    getEngine().setSimulationMode(simulate);
  }

  public static boolean isSimulationMode() {
    return getEngine().isSimulationMode();
  }

  public static void reportEvent(Date eventTime, EventType eventType, Serializable subtype, List<Metric> metrics) {
    getEngine().reportEvent(eventTime, eventType, subtype, metrics);
  }

   /**
    * Same as the overload above, stamped with the current time; the Metric[] and single-Metric
    * forms below follow the same pattern.
    */
   public static void reportEvent(EventType eventType, Serializable subtype, List<Metric> metrics) {
     getEngine().reportEvent(new Date(), eventType, subtype, metrics);
   }


   public static void reportCustomEvent(String subtype, Serializable data, List<Metric> metrics) {
     getEngine().reportCustomEvent(subtype, data, metrics);
   }
   
   
   public static void reportEvent(Date eventTime, EventType eventType, Serializable subtype, Metric[] metrics) {
     getEngine().reportEvent(eventTime, eventType, subtype, metrics);
   }
    
    public static void reportEvent(EventType eventType, Serializable subtype, Metric[] metrics) {
      getEngine().reportEvent(new Date(), eventType, subtype, metrics);
    }


    public static void reportCustomEvent(String subtype, Serializable data, Metric[] metrics) {
      getEngine().reportCustomEvent(subtype, data, metrics);
    }

    
    public static void reportEvent(Date eventTime, EventType eventType, Serializable subtype, Metric metric) {
      getEngine().reportEvent(eventTime, eventType, subtype, metric);
    }
    
    public static void reportEvent(EventType eventType, Serializable subtype, Metric metric) {
      getEngine().reportEvent(new Date(), eventType, subtype, metric);
    }

    public static void reportCustomEvent(String subtype, Serializable data, Metric metric) {
      getEngine().reportCustomEvent(subtype, data, metric);
    }

    public static void reportEvent(Date eventTime, EventType eventType, Serializable subtype) {
      getEngine().reportEvent(eventTime, eventType, subtype);
    }
    
    public static void reportEvent(EventType eventType, Serializable subtype) {
      getEngine().reportEvent(new Date(), eventType, subtype);
    }

    public static void reportCustomEvent(String subtype, Serializable data) {
      getEngine().reportCustomEvent(subtype, data);
    }

    public static void reportEvent(Event event) throws EventException {
      getEngine().reportEvent(event);
    }

    public static NanovisorStatus getStatus() {
      return getEngine().getStatus();
    }
    
    
    public static URL getNanovisorUrl(URL urlIn) {
      return getEngine().getNanovisorUrl(urlIn);
    }
    
    public static Uri getNanovisorUri(Uri uriIn) {
      return getEngine().getNanovisorUri(uriIn);
    }
  
    /**
     * Caches the engine's provider on first success. Any exception, including a failed cast, is
     * logged at debug level and leaves the cache null, so callers must handle a null result.
     */
    private static ConfigurationProvider getHttpConfigProvider() {
      if (httpConfigProvider == null) {
        try {
          httpConfigProvider = (ConfigurationProvider)getEngine().getConfigurationProvider();
        } catch (Exception ex) {
          Log.debug(TAG, "Failed to get ConfigurationProvider from NanovisorEngine: [%s]", ex.getMessage());
        }
      }
      return httpConfigProvider;
    }

    /**
     * Returns null when no provider could be obtained; otherwise whatever the provider holds for
     * CLIENT_IP_ADDRESS, which may itself be null.
     */
    static String getLocalIPAddress() {
      String obtainedLocalIpAddress = null;
  
      httpConfigProvider = getHttpConfigProvider();
      if (httpConfigProvider != null) {
          obtainedLocalIpAddress = (String)httpConfigProvider.getConfigurationValue(Parameter.CLIENT_IP_ADDRESS);
      }
      
      return obtainedLocalIpAddress;
    }
    
    /**
     * Returns the client IP only when all of these hold: a provider exists, the URL converts to a
     * URI, the engine deems that URI acceleratable, and the current status is accelerating. Any
     * failed step yields null, which openHttpURLConnection reads as not accelerating.
     */
    static String getXForwardIP(URL url) {
      URI uri = null;
      boolean isXforwardEnabled = false;

      String xlocalip = null;
      httpConfigProvider = getHttpConfigProvider();
      if (httpConfigProvider != null) {
          try {
            uri = url.toURI();
          }
          catch (URISyntaxException e) {
            Log.warning(TAG, "Failed to get URI from URL: %s", e.getMessage());
            return null;
          }
    
        if (isAcceleratable(uri)) {
          if (getStatus().isAccelerating()) {
            isXforwardEnabled = true;
          }
        }
        if (isXforwardEnabled){
          xlocalip = (String)httpConfigProvider.getConfigurationValue(Parameter.CLIENT_IP_ADDRESS);
        }
      }
      return xlocalip;
    }
  
    static boolean interceptorsAreSet() {
      return getEngine().interceptorsAreSet();
    }


    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    static class InterceptorStatsOkHttp3Task extends AsyncTask<Void, Void, Void> {
      StatisticsData statsData;
      boolean dprMode;
      public InterceptorStatsOkHttp3Task(StatisticsData statsData, boolean dprMode) {
          this.dprMode = dprMode;
          this.statsData = statsData;
      }

      /**
       * Copies one OkHttp StatisticsData into an Http metric and reports it as a single
       * HTTP_TRANSACTION event timed at the transaction's finish. A zero timestamp means that
       * phase was not reached, so the matching field is left unset.
       */
      @Override
      protected Void doInBackground(Void... params) {
        Http syncAgentHttp = null;
        List<Metric> metricList = new ArrayList<Metric>();
        syncAgentHttp = new Http();
        syncAgentHttp.setDprMode(dprMode);
        // Bit 30 marks ids made here; for example counter value 5 gives 0x40000005.
        syncAgentHttp.setId(nextHttpId.getAndIncrement() | 0x40000000);
        // Packs the connection id: bit 30 always set, bit 29 set for a newly opened connection,
        // and bits 27-28 later get the HTTP version code. Connection 7, new, HTTP/1.1 gives
        // 0x40000007, then 0x60000007, then 0x68000007 at the second setTcpConnectionId call.
        int connectionId = statsData.connectionID | 0x40000000;
        connectionId |= (statsData.isNewConnection ? 1 : 0) << 29;
        syncAgentHttp.setTcpConnectionId(connectionId);
        // Byte counts are narrowed to int, so counts above Integer.MAX_VALUE do not keep their
        // value.
        syncAgentHttp.setRequestHeaderBytes((int)statsData.byteCountHeadersSent);
        syncAgentHttp.setRequestBodyBytes((int)statsData.byteCountBodySent);
        syncAgentHttp.setResponseHearderBytes((int)statsData.byteCountHeadersReceived);
        syncAgentHttp.setResponseBodyBytes((int)statsData.byteCountBodyReceived);
        long dnsStartTime = statsData.initiateDNSQueryAtMillis;
        long dnsEndTime = statsData.finishDNSQueryAtMillis;
        long endTime = statsData.receivedBodyAtMillis != 0 ? statsData.receivedBodyAtMillis : statsData.receivedHeadersAtMillis;
        // No DNS start means no lookup was recorded; both DNS times then take the send start,
        // giving a zero-length DNS phase. With send start 1000, DNS start and complete are both
        // 1000.
        if (dnsStartTime == 0) {
          dnsEndTime = statsData.initiateSendAtMillis;
          dnsStartTime = dnsEndTime;
        }

        if (dnsStartTime != 0l) {
          Date dnsStartDate = new Date(dnsStartTime);
          syncAgentHttp.setDnsStart(dnsStartDate);
        }
        if (dnsEndTime != 0l) {
          syncAgentHttp.setDnsComplete(new Date(dnsEndTime));
        }
        if (statsData.initiateSendAtMillis != 0l) {
          syncAgentHttp.setRequestStart(new Date(statsData.initiateSendAtMillis));
        }
        if (statsData.finishSendAtMillis != 0l) {
          syncAgentHttp.setRequestComplete(new Date(statsData.finishSendAtMillis));
        }
        if (statsData.receivedHeadersAtMillis != 0l) {
          syncAgentHttp.setResponseStart(new Date(statsData.receivedHeadersAtMillis));
        }
        // Response completion is the body time, else the header time unless the stream was
        // aborted; it is set again below from finishDate when not aborted.
        if (statsData.receivedBodyAtMillis != 0) {
            syncAgentHttp.setResponseComplete(new Date(statsData.receivedBodyAtMillis));
        }
        else if (statsData.abortAtMillis == 0) {
            syncAgentHttp.setResponseComplete(new Date(statsData.receivedHeadersAtMillis));
        }
        if (statsData.route != null) {
          // The content IP is recorded only for a direct route, with no proxy. Otherwise only the
          // port from the route's address URL is kept. With no route, the port comes from the
          // request URL if there is one.
          if (statsData.route.proxy() == null || statsData.route.proxy().type() == Proxy.Type.DIRECT) {
            syncAgentHttp.setContentIp(statsData.route.socketAddress().getAddress().getHostAddress());
            syncAgentHttp.setRequestPort(statsData.route.socketAddress().getPort());
          }
          else {
            syncAgentHttp.setRequestPort(statsData.route.address().url().port());
          }
        }
        else if (statsData.url != null) {
          syncAgentHttp.setRequestPort(statsData.url.port());
        }

        if (statsData.url != null) {
          syncAgentHttp.setRequestUri(statsData.url.uri().toString());
        }
        // Header and status fields are filled only when a request exists, and response fields only
        // when a response exists too.
        Request request = statsData.request;
        Response response = statsData.response;
        if (request != null) {
          String requestConnectionHeader = request.header("Connection");
          syncAgentHttp.setRequestMethod(request.method());
          syncAgentHttp.setHostHeader(request.header("Host"));

          if (response != null) {
            String keepAliveHeader = response.header("Keep-Alive"); 
            syncAgentHttp.setStatus(response.code());
            // A 502 or 504 with no recorded abort is marked aborted with -1, so the finish-time
            // logic below treats it as an abort and no response completion is set from finishDate.
            if ((response.code() == 502 || response.code() == 504) && statsData.abortAtMillis == 0) {
              statsData.abortAtMillis = -1;
            }
            syncAgentHttp.setContentEncodingHeader(response.header("Content-Encoding"));
            syncAgentHttp.setTransferEncodingHeader(response.header("Transfer-Encoding"));
            String contentLength = response.header("Content-Length");
            // A missing header leaves the content length unset; an unparsable one is logged at
            // debug level and also left unset.
            if (contentLength != null) {
              try {
                syncAgentHttp.setContentLength(Integer.parseInt(contentLength));
              } catch (NumberFormatException e) {
                Log.debug(TAG, "Content-Length not recorded: [%s]", e.getMessage());
              }
            }
            syncAgentHttp.setContentType(response.header("Content-Type"));
            int httpVersion;
            // Maps the protocol to a two-bit code: HTTP/1.0 and 1.1 to 1, SPDY_3 to 2, HTTP_2 to
            // 3, anything else to 0. Keep-alive is only flagged for HTTP/1.x, when the response
            // has a Keep-Alive header or the request's Connection header contains the lowercase
            // text keep-alive.
            switch(statsData.response.protocol()) {
            case HTTP_1_0:
            case HTTP_1_1:
              httpVersion = 1;
              if (keepAliveHeader != null || (requestConnectionHeader != null && requestConnectionHeader.contains("keep-alive"))) {
                syncAgentHttp.setResponsKeepAlive(true);
              }
              break;
            case SPDY_3:
              httpVersion = 2;
              break;
            case HTTP_2:
              httpVersion = 3;
              break;
            default:
              httpVersion = 0;
              break;
            }
            // Replaces the id set earlier with the same value plus the version code in bits 27-28;
            // without a response the earlier id stays as is.
            syncAgentHttp.setTcpConnectionId(connectionId | httpVersion << 27);
          }
        }
        long finishTime = 0;

        // For an aborted stream the finish time is the latest phase reached, checked from body
        // received down to DNS start. When headers were received but no body, the abort time
        // itself is used, and if no phase was reached it falls back to the abort time as well.
        if (statsData.abortAtMillis != 0) {
          if (statsData.receivedBodyAtMillis != 0) {
            finishTime = statsData.receivedBodyAtMillis;
          }
          else if (statsData.receivedHeadersAtMillis != 0) {
            finishTime = statsData.abortAtMillis;
          }
          else if (statsData.finishSendAtMillis != 0) {
            finishTime =   statsData.finishSendAtMillis;
          }
          else if (statsData.initiateSendAtMillis != 0) {
            finishTime =   statsData.initiateSendAtMillis;
          }
          else if (statsData.finishConnectAtMillis != 0) {
            finishTime =   statsData.finishConnectAtMillis;
          }
          else if (statsData.initiateConnectAtMillis != 0) {
            finishTime =   statsData.initiateConnectAtMillis;
          }
          else if (statsData.finishDNSQueryAtMillis != 0) {
            finishTime =   statsData.finishDNSQueryAtMillis;
          }
          else if (statsData.initiateDNSQueryAtMillis != 0) {
            finishTime =   statsData.initiateDNSQueryAtMillis;
          }
          else {
            finishTime = statsData.abortAtMillis;
          }
          syncAgentHttp.setAbort(new Date(finishTime));
        }
        else if (statsData.receivedBodyAtMillis != 0) {
          finishTime = statsData.receivedBodyAtMillis;
        }
        else {
          finishTime = statsData.receivedHeadersAtMillis;
        }
        Date finishDate = new Date(finishTime);
        if (statsData.abortAtMillis == 0) {
          syncAgentHttp.setResponseComplete(finishDate);
        }
        metricList.add(syncAgentHttp);
        // The event is timed at the finish rather than at task run time, so late-running tasks
        // still report when the transaction ended.
        Nanovisor.reportEvent(finishDate, EventType.HTTP_TRANSACTION, null, metricList);
        return null;
      }
    }


    /**
     * Restarts transaction ids at 1 for the next reported transaction.
     */
    static void resetNextHttpId() {
      nextHttpId.set(1);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    static class InterceptorStatsOkHttp3 implements StatisticsObserver {
      boolean dprMode;
      InterceptorStatsOkHttp3(boolean dprMode) {
        this.dprMode = dprMode;
      }

      /**
       * Starts a fresh task for each completed stream, since an AsyncTask instance can be executed
       * only once.
       */
      @Override
      public void streamCompletion(final StatisticsData statsData) {
        new InterceptorStatsOkHttp3Task(statsData, dprMode).execute();
      }
    }

    /**
     * Adds an application interceptor to the caller's builder and builds the client. For each http
     * or https request it asks the engine's selectFn which headers to add and whether to report.
     * Requests that need neither go through unchanged.
     */
    public static OkHttpClient buildOkHttp3Client(OkHttpClient.Builder builder) {
      builder.addInterceptor(new Interceptor() {
        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
          Request request = chain.request();
          Request.Builder requestBuilder;
          // Schemes not starting with http skip all Nanovisor handling; https starts with http, so
          // it is handled too.
          if (!request.url().scheme().startsWith("http")) {
            return (chain.proceed(request));
          }
          
          NanovisorProxySelector.SelectRVs rvs = new NanovisorProxySelector.SelectRVs();
          getEngine().selectFn(request.url().uri(), false, rvs);
          // Turn off reporting if SDK HTTP monitoring is disabled
          if (!getEngine().sdk_http_monitoring()) {
            rvs.doReport = false;
          }
          // Leaves the request untouched when there is nothing to report and no Via header to add,
          // so no new Request is built.
          if (!rvs.doReport && rvs.addViaType == ViaType.NONE) {
            return(chain.proceed(request));
          }
          else {
            requestBuilder = request.newBuilder();
            if (rvs.addXForwardedFor) {
              if (getEngine().addXForwardedForHeader()) {
                String xforwardip = getLocalIPAddress();
                List<String> xffs = request.headers("X-Forwarded-For");
                // Adds X-Forwarded-For only when an IP is known and the request does not already
                // carry that same value, so the header is not duplicated on retries through the
                // chain.
                if (xforwardip != null && (xffs == null || xffs.isEmpty() || !xffs.contains(xforwardip))) {
                  requestBuilder.addHeader("X-Forwarded-For", xforwardip).build();
                }
              }
            }
            if (rvs.addViaType != ViaType.NONE) {
              if (getEngine().addViaHeader()) {
                // The Via value marks whether selectFn chose acceleration; the engine can switch
                // the header off through addViaHeader.
                String via = (rvs.addViaType == ViaType.ACCELERATION) ? "1.1 kwicr" : "1.1 kwicr_noaccel";
                String keyName = "Via";
                requestBuilder.addHeader(keyName, via);
              }
            }
            if (rvs.doReport) {
              // The stats observer records DPR mode as true only when selectFn chose acceleration;
              // it is attached only when reporting is on.
              boolean dprMode = rvs.addViaType == ViaType.ACCELERATION;
              requestBuilder.observer(new InterceptorStatsOkHttp3(dprMode));
            }
            request =  requestBuilder.build();
            return(chain.proceed(request));
          }
        }
      });
      return builder.build();
    }

    public static OkHttpClient newOkHttp3Client() {
      return buildOkHttp3Client(new OkHttpClient.Builder());
    }
    
    /**
     * Same header tagging as buildOkHttp3Client, for the older com.squareup.okhttp client. It
     * attaches no stats observer and does not check sdk_http_monitoring before using doReport.
     */
    public static com.squareup.okhttp.OkHttpClient newOkHttpClient() {
      com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
      client.interceptors().add(new com.squareup.okhttp.Interceptor() {
        @Override
        public com.squareup.okhttp.Response intercept(com.squareup.okhttp.Interceptor.Chain chain) throws IOException {
          com.squareup.okhttp.Request request = chain.request();
          if (!request.url().getProtocol().startsWith("http")) {
            return(chain.proceed(request));
          }
          else {
            String xforwardip = null;
            NanovisorProxySelector.SelectRVs rvs = new NanovisorProxySelector.SelectRVs();
            URI uri;
            try {
              // The older client exposes a java.net.URL; if it cannot become a URI the error is
              // logged and the request proceeds unchanged.
              uri = request.url().toURI();
            }
            catch (URISyntaxException e) {
              Log.error(TAG, "Failed to convert URL to URI: %s", e, e.getMessage());
              return (chain.proceed(request));
            }
            getEngine().selectFn(uri, false, rvs);
            // As in the OkHttp 3 path, a request needing no report and no Via header is passed on
            // without rebuilding it.
            if (!rvs.doReport && rvs.addViaType == ViaType.NONE) {
              return(chain.proceed(request));
            }
            com.squareup.okhttp.Request.Builder requestBuilder;
            requestBuilder = request.newBuilder();
            if (rvs.addXForwardedFor) {
              if (getEngine().addXForwardedForHeader()) {
                xforwardip = getLocalIPAddress();
                List<String> xffs = request.headers("X-Forwarded-For");
                if (xforwardip != null && (xffs == null || xffs.isEmpty() || !xffs.contains(xforwardip))) {
                  requestBuilder.addHeader("X-Forwarded-For", xforwardip).build();
                }
              }            
            }
            if (rvs.addViaType != ViaType.NONE) {
              if (getEngine().addViaHeader()) {
                String via = (rvs.addViaType == ViaType.ACCELERATION) ? "1.1 kwicr" : "1.1 kwicr_noaccel";
                String keyName = "Via";
                requestBuilder.addHeader(keyName, via);
              }
            }
            request =  requestBuilder.build();
            return(chain.proceed(request));
          }
        }
      });
      return client;
    }

    /**
     * Opens the connection and, only when URL stream handlers are not installed or the engine has
     * no client proxy port (port 0), adds headers itself. An X-Forwarded-For IP from getXForwardIP
     * means the URL is being accelerated, so it gets X-Forwarded-For and the acceleration Via,
     * each if the engine allows it. Otherwise, if the engine reports interceptors set, only the
     * non-acceleration Via is added.
     */
    public static HttpURLConnection openHttpURLConnection(URL url) throws IOException {
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      String xforwardip = null;
      boolean interceptorsAreSet = getEngine().getClientProxyPort() != 0;

      if (!installedURLStreamHandlers || ! interceptorsAreSet) {
          xforwardip = getXForwardIP(url);
          if (xforwardip != null) {
            if (getEngine().addXForwardedForHeader()) {
              conn.addRequestProperty("X-Forwarded-For", xforwardip);
            }
            if (getEngine().addViaHeader()) {
              conn.addRequestProperty("Via", "1.1 kwicr");
            }
          }
          else if (getEngine().interceptorsAreSet()) {
            if (getEngine().addViaHeader()) {
              conn.addRequestProperty("Via", "1.1 kwicr_noaccel");
            }
          }
      }
      return conn;
    }
    
    
    /* interface to openHttpURLConnection(URL) */
    public static HttpURLConnection openHttpURLConnection(URI uri) throws IOException {
      // URI.toURL throws for relative URIs or unknown protocols; those errors reach the caller.
      return (openHttpURLConnection(uri.toURL()));
    }
    
    /* interface to openHttpURLConnection(URL) */
    public static HttpURLConnection openHttpURLConnection(String uriString) throws IOException {
      // A malformed string makes the URL constructor throw MalformedURLException, which is an
      // IOException and reaches the caller.
      return (openHttpURLConnection(new URL(uriString)));
    }
    
    public static String getSessionId() {
      return getEngine().getSessionId();
    }
    
}
