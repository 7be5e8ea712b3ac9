/*
 * Checked service failure that adds an HTTP status and the API's error code to the jets3t
 * ServiceException. Constructors without a status leave it at 0 and the error code null; the
 * wrapped token and parse failures in performRequest use these constructors.
 */
package com.ixdaria.afc.cloud.restclient;

public final class ServiceException2 extends org.jets3t.service.ServiceException {

    private int statusCode;
    private String errorCode;

    public ServiceException2() {
        this("[ServiceException] No exception messages defined");
    }

    public ServiceException2(String message) {
        super(message);
    }

    public ServiceException2(String message, Throwable t) {
        this(message, 0, null, t);
    }

    public ServiceException2(String message, int iStatusCode, String sErrorCode) {
        this(message, iStatusCode, sErrorCode, null);
    }

    private ServiceException2(String message, int iStatusCode, String sErrorCode, Throwable t) {
        super(message);

        // The cause is set only when one is given; leaving it unset for null still allows a later
        // initCause call.
        if (t != null) {
            this.initCause(t);
        }

        statusCode = iStatusCode;
        errorCode = sErrorCode;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getErrorCode() {
        return errorCode;
    }
}
