/*
 * Empty default callbacks for EventBroadcaster listeners; subclasses override only what they need,
 * and only this type receives broadcasts.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.event.FiredEvent;

import java.util.EventListener;

public abstract class UtilEventAdapter implements EventListener {
  public void onInfo(FiredEvent event) {
  }

  public void onWarn(FiredEvent event) {
  }

  public void onError(FiredEvent event) {
  }

  public void onFileError(String path, String message) {
  }
}
