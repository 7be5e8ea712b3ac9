/*
 * Pairs a numeric id with the label used as its string form.
 */
package com.alrero.backup;

public class IdLabel {
    private long   id;
    private String label;

    public IdLabel() {
        id = 0L;
        label = "0";
    }

    public IdLabel(long id, String label) {
        this.id = id;
        this.label = label;
    }

    public final long getId() {
        return id;
    }

    /**
     * Linear scan that returns the first index whose id matches, or -1 for a null array or no
     * match.
     */
    public static int indexOfId(IdLabel idLabel[], long id) {
        if (idLabel == null)
            return -1;
        for (int i = 0; i < idLabel.length; i++)
            if (id == idLabel[i].id)
                return i;

        return -1;
    }

    public String toString() {
        return label;
    }
}
