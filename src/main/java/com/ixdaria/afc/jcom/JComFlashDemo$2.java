/*
 * Forwards each action event to the held JComFlashDemo by passing it to the static access$100.
 */
package com.ixdaria.afc.jcom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JComFlashDemo$2
  implements ActionListener
{
  private JComFlashDemo demo;

  JComFlashDemo$2(JComFlashDemo demo)
  {
    this.demo = demo;
  }

  public void actionPerformed(ActionEvent event)
  {
    JComFlashDemo.access$100(this.demo);
  }
}
