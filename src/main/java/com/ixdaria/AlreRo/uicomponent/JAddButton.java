/*
 * A clickable add icon shown at 32 or 100 pixels. Each constructor sets the size string and then
 * calls applyIconSize, which sets the inherited icon width and height and the matching image.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaIconButton;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JAddButton extends JIxdariaIconButton {
  protected final static Icon add_32Icon = new ImageIcon(JAddButton.class.getResource("/images/lnf/btn_add_32.png"));
  protected final static Icon add_100Icon = new ImageIcon(JAddButton.class.getResource("/images/lnf/btn_add_100.png"));
  private String size = "SMALL_ICON";

  public JAddButton() {
    super();
    applyIconSize();
  }

  public JAddButton(String size) {
    super();
    this.size = size;
    applyIconSize();
  }

  private void applyIconSize() {
    try {
      JAddButton This = this;

      // The constant is compared first, so a null size or any value other than "LARGE_ICON" falls
      // through to the 32 pixel icon.
      if ("LARGE_ICON".equals(size)) {
        This.iconHeight = 100;
        This.iconWidth = 100;
        This.setButtonIcon(add_100Icon);
      } else {
        This.iconHeight = 32;
        This.iconWidth = 32;
        This.setButtonIcon(add_32Icon);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
