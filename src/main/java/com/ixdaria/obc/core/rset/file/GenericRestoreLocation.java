/*
 * Generic restore destination that adds a path, label, enabled, ready and skip-existing flags, a
 * size, an optional named instance, and a free-form string option map to the base location.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.HashMap;
import java.util.Map;

public final class GenericRestoreLocation extends RestoreLocation
{
    /**
     * Options are cleared whenever the type changes, so options set for one type do not carry over
     * to another.
     */
    private Map<String, String> options = new HashMap();

    private String path = null;
    private String label = null;
    private boolean enabled = false;
    private boolean skipExisting = false;

    private boolean ready = true;
    private long size = 0L;
    /**
     * Stays true until setInstance is called with a positive id.
     */
    private boolean noInstanceId = true;

    private String instanceName = null;

    public final void setType(FileSourceType type) {
        super.setType(type);
        this.options.clear();
    }

    public final void setInstance(String instanceName, int instanceId) {
        this.instanceName = instanceName;
        // An id of zero or less counts as having no instance id. For example, setInstance("a", 0)
        // leaves hasInstance false even though the name is set.
        this.noInstanceId = (instanceId <= 0);
    }

    public final String getInstanceName() {
        return this.instanceName;
    }

    public final boolean hasInstance() {
        // Requires a non-null, non-empty instance name and a positive instance id.
        return (this.instanceName != null) && (!"".equals(this.instanceName)) && (!this.noInstanceId);
    }

    public final void putOption(String option, String value) {
        this.options.put(option, value);
    }

    public final String getOption(String option) {
        return (String)this.options.get(option);
    }

    /**
     * Returns the backing map itself, so changes made through it affect this location's options.
     */
    public final Map<String, String> getOptions() {
        return this.options;
    }

    public final void setLabel(String s) {
        this.label = s;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setPath(String s) {
        this.path = s;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setEnabled(boolean b) {
        this.enabled = b;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void markReady(boolean ready) {
        this.ready = true;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final long getSize() {
        return this.size;
    }

    public final void setSkipExisting(boolean b) {
        this.skipExisting = b;
    }

    public final boolean isSkipExisting() {
        return this.skipExisting;
    }
}
