/*
 * Feeds a JIxdariaTextField's enabled state and focus, taken from its focused flag or its inner
 * component owning focus, to the StateLineBorder it extends.
 */
package com.ixdaria.afc.uicomponent;

final class TextFieldAdapter
  extends StateLineBorder
{
  private final JIxdariaTextField textField;

  TextFieldAdapter(JIxdariaTextField textField)
  {
    this.textField = textField;
  }

  protected final boolean isActive()
  {
    return this.textField.isEnabled();
  }

  protected final boolean isFocused()
  {
    return (this.textField.focused) || (this.textField.component.isFocusOwner());
  }
}
