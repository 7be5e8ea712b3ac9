package com.alrero.backup;

/**
 * The restore was cancelled by the user.
 */
public final class RestoreCancelException extends RestoreException {
   public RestoreCancelException() {
	  super("Restore cancelled");
   }
   public RestoreCancelException(String t) {
	  super(t);
   }
}
