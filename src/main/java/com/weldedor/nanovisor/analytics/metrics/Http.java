package com.weldedor.nanovisor.analytics.metrics;

import java.util.Date;

/**
 * One HTTP transaction: ids, byte counts, phase times and request/response details.
 */
public class Http extends Metric {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer tcpConnectionId;
	private Boolean dprMode;
	private Integer requestHeaderBytes;
	private Integer requestBodyBytes;
	private Integer responseHeaderBytes;
	private Integer responseBodyBytes;
	private Date dnsStart;
	private Date dnsComplete;
	private Date requestStart;
	private Date requestComplete;
	private Date responseStart;
	private Date responseComplete;
	private Date abort;
	private String contentIp;
	private String requestUri;
	private String requestMethod;
	private String hostHeader;
	private String contentEncoding;
	private String transferEncoding;
	private String contentType;
	private Integer requestPort;
	private Integer status;
	private Integer contentLength;
	private Boolean responseKeepAlive;
	private Long localSocketIOTimeUsec;
	private Long timeBeforeBackpressUsec;
	private Long bytesBeforeBackpress;

	public Http() {
		super("http");
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTcpConnectionId(int tcpConnectionId) {
		this.tcpConnectionId = tcpConnectionId;
	}

	public void setDprMode(boolean dprMode) {
		this.dprMode = dprMode;
	}

	public void setRequestHeaderBytes(int requestHeaderBytes) {
		this.requestHeaderBytes = requestHeaderBytes;
	}

	public void setRequestBodyBytes(int requestBodyBytes) {
		this.requestBodyBytes = requestBodyBytes;
	}

	public void setResponseHearderBytes(int responseHeaderBytes) {
		this.responseHeaderBytes = responseHeaderBytes;
	}

	public void setResponseBodyBytes(int responseBodyBytes) {
		this.responseBodyBytes = responseBodyBytes;
	}

	public void setDnsStart(Date dnsStart) {
		this.dnsStart = dnsStart;
	}

	public void setDnsComplete(Date dnsComplete) {
		this.dnsComplete = dnsComplete;
	}

	public void setRequestStart(Date requestStart) {
		this.requestStart = requestStart;
	}

	public void setRequestComplete(Date requestComplete) {
		this.requestComplete = requestComplete;
	}

	public void setResponseStart(Date responseStart) {
		this.responseStart = responseStart;
	}

	public void setResponseComplete(Date responseComplete) {
		this.responseComplete = responseComplete;
	}

	public void setAbort(Date abort) {
		this.abort = abort;
	}

	public void setContentIp(String contentIp) {
		this.contentIp = contentIp;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setHostHeader(String hostHeader) {
		this.hostHeader = hostHeader;
	}

	public void setContentEncodingHeader(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public void setTransferEncodingHeader(String transferEncoding) {
		this.transferEncoding = transferEncoding;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setRequestPort(int requestPort) {
		this.requestPort = requestPort;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public void setResponsKeepAlive(boolean responseKeepAlive) {
		this.responseKeepAlive = responseKeepAlive;
	}

	public void setLocalSocketIOTimeUsec(long localSocketIOTimeUsec) {
		this.localSocketIOTimeUsec = localSocketIOTimeUsec;
	}

	public void setTimeBeforeBackpressUsec(long timeBeforeBackpressUsec) {
		this.timeBeforeBackpressUsec = timeBeforeBackpressUsec;
	}

	public void setBytesBeforeBackpress(long bytesBeforeBackpress) {
		this.bytesBeforeBackpress = bytesBeforeBackpress;
	}
}
