/*
 * Runs the system ping binary against one trimmed, non-blank host. It either returns a PingResult
 * directly or runs on an AsyncTask and reports to an IPingObserver.
 */
package com.weldedor.common.net;

import android.os.AsyncTask;

import com.weldedor.common.logging.Log;

import java.io.IOException;

public class PingRequest
{
	private static final String TAG = PingRequest.class.getSimpleName();

	/**
	 * Public and not final, so changing it alters the count used by every later execute().
	 */
	public static int DEFAULT_PING_COUNT = 1;

	public final String host;

	public PingRequest(String host)
	{
		this.host = (host == null || host.trim().length() == 0) ? null : host.trim();

		if (this.host == null)
		{
			throw new IllegalArgumentException("Invalid host");
		}
	}

	public PingResult execute(int pingCount) throws IOException
	{
		Log.verbose(TAG, "Pinging host[%s]", host);

		// Build command - e.g.: "/system/bin/ping -c 1 <host>"
		// The host is passed as a single argument so it can't add further options
		String[] pingCommand = { "/system/bin/ping", "-c", String.valueOf(pingCount), host };

		//
		// Execute the ping command
		//
		Process pingProcess = Runtime.getRuntime().exec(pingCommand);

		try
		{
			// The process is destroyed as soon as the PingResult constructor returns, so
			// PingResult must read everything it needs from the process inside that constructor.
			return new PingResult(pingProcess);
		}
		finally
		{
			pingProcess.destroy();
		}
	}

	public PingResult execute() throws IOException
	{
		return execute(DEFAULT_PING_COUNT);
	}

	public void executeAsycn(final IPingObserver observer)
	{
		AsyncTask<Void, Void, Void> pingTask = new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... ping)
			{
				try
				{
					// Both callbacks run on the AsyncTask background thread. Only an IOException
					// reaches onError; other exceptions are not caught here.
					observer.onComplete(PingRequest.this, PingRequest.this.execute());
				}
				catch (IOException x)
				{
					observer.onError(PingRequest.this, x);
				}

				return null;
			}
		};

		pingTask.execute();
	}
}
