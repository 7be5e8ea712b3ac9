/*
 * Reads a pair of values from standard input: readInput prints a prompt, repeats it until the
 * answer is a or c, and on c reads two more lines that the getters then return. After a cancel the
 * getters still return the values from an earlier successful call, or null if there was none.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class ConsoleInputReader implements ConsoleInput {
    private static String lineSeparator = System.getProperty("line.separator");
    private String firstValue;
    private String secondValue;

    static {
        ProjectInfo.getResource();
    }

    // Asks until the user answers "a" (cancel) or "c" (continue and enter both values)
    public final InputResult readInput(String title, String label, String summary, String firstKey, String secondKey) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            // Any exception while printing or reading is swallowed and the whole prompt is shown
            // again.
            try {
                System.out.println(new StringBuffer().append(lineSeparator).append(lineSeparator).append(title).toString());
                System.out.println(label);
                System.out.print(new StringBuffer().append(summary).append(" >>").toString());
                // At end of input readLine returns null, which is taken as cancel.
                String answer = reader.readLine();
                if (answer == null) {
                    return InputResult.CANCEL;
                }
                // Answers are trimmed and lowercased, so " C " continues; any other text,
                // including an empty line, repeats the prompt.
                if (answer.trim().toLowerCase().equals("a")) {
                    return InputResult.CANCEL;
                }
                if (answer.trim().toLowerCase().equals("c")) {
                    System.out.print(new StringBuffer().append(firstKey).append(" >>").toString());
                    // Stored untrimmed; if input ends here the value is null, yet OK is still
                    // returned.
                    firstValue = reader.readLine();
                    System.out.print(new StringBuffer().append(secondKey).append(" >>").toString());
                    secondValue = reader.readLine();
                    return InputResult.OK;
                }
            } catch (Throwable th) {
            }
        }
    }

    public final String getFirstValue() {
        return this.firstValue;
    }

    public final String getSecondValue() {
        return this.secondValue;
    }
}
