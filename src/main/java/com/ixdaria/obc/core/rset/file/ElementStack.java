package com.ixdaria.obc.core.rset.file;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of pending files.
 */
class ElementStack
{
    /**
     * Push an element in this element stack
     *
     * @param element the element need to push in
     */
    public void push(PendingFile element)
    {
        items.add(element);
    }

    /**
     * Pop an object from the stack
     *
     * @return the object, or null if the stack is empty
     */
    public PendingFile pop()
    {
        // Popping an empty stack returns null rather than throwing.
        PendingFile returnObj = null; // Object to return

        int cnt = items.size();

        if (cnt > 0)
        {
            // Removing from the end keeps both push and pop at constant cost on the ArrayList.
            returnObj = (PendingFile)items.remove(cnt - 1); // get object from the stack
        }

        return returnObj;
    }

    /**
     * Check whether the stack is empty
     *
     * @return is empty or not
     */
    public boolean isEmpty()
    {
        if (items.size() == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Constructor
     * @param o DownloadFileSetTreeHandler
     */
    ElementStack(DownloadFileSetTreeHandler o) // Constructor
    {
        super();

        items = new ArrayList<PendingFile>(128);
    }
    List<PendingFile> items; // the stacked elements
}
