/*
 * Console event adapter for restores. It prints timestamped event lines to standard output and
 * asks the user on standard input for an encrypting-key retry choice, an encrypting key, or a
 * yes/no/all confirmation. Each menu prompt loops until it reads a valid choice or reaches end of
 * input. Instance methods synchronize on the adapter, while promptYesNoAll synchronizes on the
 * class.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.ConfirmOption;
import com.alrero.backup.ConsoleConfirmHandler;
import com.alrero.backup.EncryptingKeyDialog;
import com.alrero.backup.EncryptingKeyInput;
import com.alrero.backup.EventAdapter;
import com.alrero.backup.FileOption;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;

public final class ConsoleRestorePrompt extends EventAdapter implements RestoreFileConstants
{
    /**
     * Message bundle used to look up the text of the encrypting-key dialog.
     */
    private ObcRes resource = ProjectInfo.getResource();
    private static String lineSeparator = System.getProperty("line.separator");

    public ConsoleRestorePrompt() {
        String totalSizeStr = this.resource.getMessage("RESTORE_MGR_TOTAL_SIZE");
    }

    /**
     * Builds "yyyy-MM-dd HH:mm:ss" from LogUtil's calendar. The fields read are Calendar YEAR(1),
     * MONTH(2), DAY_OF_MONTH(5), HOUR_OF_DAY(11), MINUTE(12) and SECOND(13). MONTH is zero-based,
     * so the code adds one.
     */
    private static String formatTimestamp()
    {
        Calendar c = LogUtil.getCalendar();
        int cyear = c.get(1);
        int cmonth = c.get(2) + 1;
        int cdate = c.get(5);
        int chrs = c.get(11);
        int cmin = c.get(12);
        int csec = c.get(13);

        StringBuffer ts = new StringBuffer();

        ts.append(Integer.toString(cyear));
        ts.append("-");
        // Pads single-digit fields with a leading zero; for example, month index 2 becomes 3 and
        // is written "03".
        ts.append(cmonth < 10 ? "0" : "").append(Integer.toString(cmonth));
        ts.append("-");
        ts.append(cdate < 10 ? "0" : "").append(Integer.toString(cdate));
        ts.append(" ");
        ts.append(chrs < 10 ? "0" : "").append(Integer.toString(chrs));
        ts.append(":");
        ts.append(cmin < 10 ? "0" : "").append(Integer.toString(cmin));
        ts.append(":");
        ts.append(csec < 10 ? "0" : "").append(Integer.toString(csec));
        return ts.toString();
    }

    /**
     * Prints "[timestamp] " followed by the event's toString; printEventMessage produces the same
     * line.
     */
    public final synchronized void printEvent(FiredEvent fevent)
    {
        String ts = formatTimestamp();
        System.out.println(new StringBuffer().append("[").append(ts).append("] ").append(fevent.toString()).toString());
    }

    public final synchronized void printEventMessage(FiredEvent fevent)
    {
        String ts = formatTimestamp();
        System.out.println(new StringBuffer().append("[").append(ts).append("] ").append(fevent.toString()).toString());
    }

    /**
     * When the event data is an Exception, only its message is printed; any other data falls back
     * to the event's toString.
     */
    public final synchronized void printEventError(FiredEvent fevent)
    {
        String ts = formatTimestamp();

        Object obj = fevent.getData();
        String msg = null;

        msg = obj instanceof Exception ? ((Exception)obj).getMessage() : fevent.toString();
        System.out.println(new StringBuffer().append("[").append(ts).append("] ").append(msg).toString());
    }

    /**
     * A new reader over System.in is created for each call. Every pass of the loop reprints both
     * messages, the incorrect-key notice and the menu, and choices 1 to 4 map to OK, SKIP,
     * SKIP_ALL and CANCEL.
     */
    public final synchronized FileOption promptEncryptingKeyRetry(String msg1, String msg2)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        while (true)
        {
            try
            {
                System.out.println(msg1);
                System.out.println(msg2);
                System.out.println(new StringBuffer().append(lineSeparator).append("Incorrect Encrypting Key").toString());
                System.out.println("Want to input encrypting key?");
                System.out.print("1.YES    2.SKIP    3.SKIP TO ALL    4.CANCEL  >>");

                // At end of input readLine returns null, which is taken as cancel.
                String line = reader.readLine();
                if (line == null) return FileOption.CANCEL;
                int input = Integer.parseInt(line);
                if (input == 1) return FileOption.OK;
                if (input == 2) return FileOption.SKIP;
                if (input == 3) return FileOption.SKIP_ALL;
                if (input == 4) return FileOption.CANCEL; 
            } 
            catch (Throwable e)
            {
                 // ignore
            }
            // Reached for numbers outside 1 to 4 and for text that fails to parse, because the
            // parse exception is swallowed above. The loop then repeats the whole prompt.
            System.out.println("Input error! Please input again!");
        }
    }

    public final synchronized String promptEncryptingKey() {
        // The same literal marker is returned when reading throws and when the entered key is
        // empty; otherwise the typed key is returned as is.
        EncryptingKeyInput inputDialog = new EncryptingKeyDialog(this.resource.getMessage("INPUT_ENCRYPT_KEY"));
        String key;
        try {
            key = inputDialog.read();
        } catch (Exception e) {
            return "EncryptingKeyRequestDialogController.SKIP_TYPE";
        }
        return key.equals("") ? "EncryptingKeyRequestDialogController.SKIP_TYPE" : key;
    }

    public static synchronized ConfirmOption promptYesNoAll(String[] msg) {
        // With the debug flag set, the prompt answers YES_TO_ALL without printing anything or
        // reading input.
        if (ConsoleConfirmHandler.debugEnforceYesToAll) {
            return ConfirmOption.YES_TO_ALL;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        while (true) {
            try {
                // With a null or empty message array, only the menu line is shown.
                if ((msg != null) && (msg.length > 0)) {
                    String[] lines = msg; int count = msg.length; for (int i = 0; i < count; i++) { String m = lines[i];
                        System.out.println(m); }
                }
                // Choices 1 to 4 map to YES, YES_TO_ALL, NO and NO_TO_ALL; anything else falls
                // through to the error line and the prompt repeats.
                System.out.print("1.YES    2.YES TO ALL    3.NO    4.NO TO ALL  >>");
                // At end of input readLine returns null, which is taken as no to all.
                String line = reader.readLine();
                if (line == null) return ConfirmOption.NO_TO_ALL;
                int input = Integer.parseInt(line);

                if (input == 1) return ConfirmOption.YES;
                if (input == 2) return ConfirmOption.YES_TO_ALL;
                if (input == 3) return ConfirmOption.NO;
                if (input == 4) return ConfirmOption.NO_TO_ALL; 
            }
            catch (Throwable e) 
            {
                // ignore
            }
            System.out.println("Input error! Please input again!");
        }
    }
}
