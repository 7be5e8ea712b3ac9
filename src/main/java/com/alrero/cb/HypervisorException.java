package com.alrero.cb;

/**
 * Thrown when a hypervisor cannot be reached or refuses an operation of a VM restore.
 */
public class HypervisorException extends RuntimeException {

    public HypervisorException(String message) {
        super(message);
    }
}
