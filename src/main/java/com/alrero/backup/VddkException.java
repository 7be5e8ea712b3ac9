/*
 * Checked exception whose no-argument form carries the message "unspecified error".
 */
package com.alrero.backup;

public class VddkException extends Exception {
  public VddkException() {
    super("unspecified error");
  }
  
  public VddkException(String message) {
    super(message);
  }
}
