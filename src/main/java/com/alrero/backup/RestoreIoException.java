/*
 * Checked restore exception; without an argument it carries a default message.
 */
package com.alrero.backup;

public final class RestoreIoException extends Exception {
   public RestoreIoException() {
	  super("Unspecified [RestoreListCmd.Expt]");
   }
   public RestoreIoException(String t) {
	  super(t);
   }
}
