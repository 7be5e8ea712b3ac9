/*
 * Six constants naming kinds of profile unlock failure, from Unknown to IncorrectInstallPassword.
 */
package com.alrero.backup;

public enum ProfileUnlockError {
  Unknown,
  ProfileNotExist,
  IncorrectCustomEncryptKey,
  IncorrectSessionKey,
  ExceedMaxRetries,
  IncorrectInstallPassword
  ;
}
