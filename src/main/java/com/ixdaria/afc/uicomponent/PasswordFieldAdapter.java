/*
 * Feeds the enabled and focus state of a JIxdariaPasswordField to the StateLineBorder it extends.
 */
package com.ixdaria.afc.uicomponent;

public final class PasswordFieldAdapter extends StateLineBorder
{
  private final JIxdariaPasswordField passwordField;

  protected PasswordFieldAdapter(JIxdariaPasswordField passwordField)
  {
    this.passwordField = passwordField;
  }

  protected final boolean isActive()
  {
    return this.passwordField.isEnabled();
  }

  protected final boolean isFocused()
  {
    // Focus counts when either the field's own flag is set or its inner component owns keyboard
    // focus.
    return (this.passwordField.focused) || (this.passwordField.component.isFocusOwner());
  }
}
