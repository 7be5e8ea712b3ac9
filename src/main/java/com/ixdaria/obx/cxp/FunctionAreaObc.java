package com.ixdaria.obx.cxp;

import com.ixdaria.afc.cpf.FunctionArea;

/**
 * Settings function area for this package; the no-argument form registers it under its own fully
 * qualified class name.
 */
public class FunctionAreaObc
   extends FunctionArea
   implements Comparable
{
   // -------------------------------------------------------------------------
   // Constructors
   // -------------------------------------------------------------------------
   public FunctionAreaObc()
   {
      this("com.ixdaria.obx.cxp.FunctionAreaObc");
   }// End of public FunctionAreaObc()

   /**
    * Subclasses pass their own key name so they can reuse this base under a different namespace.
    */
   protected FunctionAreaObc(String name)
   {
      super(name);
   }// End of protected FunctionAreaObc(String)
}// End of public class FunctionAreaObc extends FunctionArea implements Comparable
