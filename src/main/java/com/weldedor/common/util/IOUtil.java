/*
 * Helpers for closing resources and reading the first line of a file; readLine opens a
 * RandomAccessFile and closes it through closeStream in a finally block.
 */
package com.weldedor.common.util;

import com.weldedor.common.logging.Log;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IOUtil {
  
  public static final String TAG = IOUtil.class.getSimpleName();

  private IOUtil() { /* Prevent instantiation */ }

  /**
   * Accepts null and logs a failed close instead of throwing it.
   */
  public static final void closeStream(Closeable stream) {
    try {
      if (stream != null) stream.close();
    } 
    catch (IOException e) {
      Log.error(TAG, "Failed to close stream", e);
    }
  }

  public static final String readLine(String filePath) throws FileNotFoundException, IOException {
    RandomAccessFile reader = null;
    try {
      reader = new RandomAccessFile(filePath, "r");
      return reader.readLine();
    } finally {
      closeStream(reader);
    }
  }
  
}
