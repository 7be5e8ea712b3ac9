package com.alrero.cb;

/**
 * The dialog a VMware restore may ask the user through.
 */
public interface OptionDialog {
}
