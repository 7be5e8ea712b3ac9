package com.alrero.backup;

/**
 * The guest is powered off and its files are held open by the host application.
 */
public class VmErrorD extends VmException {
  public VmErrorD(String message) {
    super(message);
  }
}
