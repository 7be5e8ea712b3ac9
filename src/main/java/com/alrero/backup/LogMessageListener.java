package com.alrero.backup;

import com.ixdaria.afc.event.BackupLogRecord;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.obc.core.ObcRes;

import java.util.ArrayList;

/**
 * A listener that gets output from the executing command, formats each line with
 * the message defined in the resource bundle and logs every distinct message
 * once. It also keeps the last error message reported by the command.
 */
final class LogMessageListener extends LineListener {
  private BackupLogRecord logEvent;
  private BackupSetEvent backupEvent;
  private ObcRes resources;
  private String messageKey;
  private String lastMessage = "";
  /**
   * Every distinct formatted message is kept for the listener's lifetime, so memory grows with the
   * number of unique output lines.
   */
  private ArrayList<String> sentMessages = new ArrayList<String>();

  private final SystemStateBackupTask owner;

  /**
   * Instantiates an new LogMessageListener with the specified backup event, obc
   * resources, resource key defined and the message string header.
   *
   * @param event the backup event to be registered with
   * @param res the locale specific obc resources
   * @param messageKey the defined key in resource bundle
   * @param header the message logged when the command started
   */
  LogMessageListener(SystemStateBackupTask owner, BackupSetEvent event, ObcRes res, String messageKey, String header)
  {
    super();
    this.owner = owner;

    logEvent = new BackupLogRecord();
    backupEvent = event;
    resources = res;
    this.messageKey = messageKey;
  }

  /**
   * Logs a line of output from the command, skipping messages already logged.
   *
   * @param e the event to be processed
   */
  public final void onOutput(FiredEvent e) {
    String msg = e.toString();

    if (!"".equals(msg)) {
      // Lines are compared for duplicates after formatting, so two raw lines that format the same
      // way are logged once.
      msg = resources.getMessage(messageKey, msg);
      if (sentMessages.contains(msg)) {
        return;
      }

      backupEvent.fireLogLocalInfoEvent(msg);
      owner.logInfo(msg);
      backupEvent.fireLogServerInfoEvent(msg);

      // One record object is reused for every line, so receivers see its fields change on the next
      // output.
      logEvent.text = msg;
      logEvent.path = "";
      logEvent.size = -1;

      backupEvent.fireLogBackupEvent(logEvent);

      sentMessages.add(msg);
    }
  }

  /**
   * Keeps the error reported by the command as the last message.
   *
   * @param e the event to be processed
   */
  public final void onError(FiredEvent e)
  {
    // Only the latest error is kept; earlier ones are overwritten.
    lastMessage = resources.getMessage(messageKey, e);
  }

  public final void onExit()
  {
  }

  /**
   * Gets the last error happens in the process of backup.
   *
   * @return the last error happens in the process of backup
   */
  public final String getLastMessage()
  {
    return lastMessage;
  }
} // end class
