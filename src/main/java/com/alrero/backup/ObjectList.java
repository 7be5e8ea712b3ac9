package com.alrero.backup;

import java.util.ArrayList;

/**
 * An insertion-ordered list of objects.
 */
public class ObjectList extends ArrayList<Object>
{
}
