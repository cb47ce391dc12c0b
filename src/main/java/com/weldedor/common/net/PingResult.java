package com.weldedor.common.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Output and exit code of one ping run, read in full from the process.
 */
public class PingResult {
	public final String output;
	public final int exitCode;

	public PingResult(Process process) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				text.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		output = text.toString();
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while waiting for ping", e);
		}
	}
}
