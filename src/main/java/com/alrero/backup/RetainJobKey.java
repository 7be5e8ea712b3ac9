/*
 * A settings key with a fixed namespace and one job-id value; preWrite and postRead move jobId to
 * and from that value, so a written key reads back with the same id.
 */
package com.alrero.backup;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public final class RetainJobKey extends Key {
    private String jobId;

    public RetainJobKey() {
        this("");
    }

    public RetainJobKey(String jobId) {
        // validate rejects any key whose name differs from this namespace.
        super("com.ixdaria.obc.util.retention.RetainJob");
        setAllowMultiple(false);

        this.jobId = jobId;
    }

    public final String getJobId() {
        return jobId;
    }

    protected final void preWrite() {
        // Clearing first leaves job-id as the only value written.
        clearValues();

        updateValue("job-id", jobId);
    }

    protected final void postRead() throws SettingException.InvalidValueTypeExpt {
        jobId = getStringValue("job-id");
    }

    public final void validate() throws SettingException {
        String nsName = getKeyName();

        if (!nsName.equals("com.ixdaria.obc.util.retention.RetainJob")) {
            throw new SettingException("Namespace must be com.ixdaria.obc.util.retention.RetainJob");
        }
    }

    /**
     * Equality uses jobId alone; the namespace and the allow-multiple flag are not compared.
     */
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof RetainJobKey) {
            RetainJobKey rje = (RetainJobKey) obj;

            if (!StringUtil.isEqual(jobId, rje.jobId)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final String toString() {
        return "Retain Job ID = " + jobId;
    }

    public final RetainJobKey copy() {
        return copyInto(new RetainJobKey());
    }

    /**
     * Copies allowMultiple and jobId into rje and returns it; a null target gets a fresh copy
     * instead.
     */
    public final RetainJobKey copyInto(RetainJobKey rje) {
        if (rje == null) {
            return copy();
        }
        rje.setAllowMultiple(isAllowMultiple());
        rje.jobId = jobId;
        return rje;
    }

    public final Object clone() {
        return copy();
    }
}
