package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;

/**
 * Base for a single-instance in-file delta schedule with no fields of its own.
 */
public abstract class AbstractInFileDeltaSchedule
   extends Key
{
   protected AbstractInFileDeltaSchedule(String name)
   {
      super(name);
      setAllowMultiple(false);
   }// End of protected AbstractInFileDeltaSchedule(String)

   public boolean equals(Object obj)
   {
      // Any two schedules are equal, whatever their subclass.
      return obj != null && obj instanceof AbstractInFileDeltaSchedule;
   }// End of public boolean equals(Object)

   public abstract AbstractInFileDeltaSchedule createDefault();

   /**
    * Copies only the multiple flag; a null target yields createDefault.
    */
   public AbstractInFileDeltaSchedule copyTo(final AbstractInFileDeltaSchedule schedule)
   {
      if(schedule == null)
      {
         return createDefault();
      }// End of if(schedule == null)
      else
      {
         schedule.setAllowMultiple(isAllowMultiple());
         return schedule;
      }// End of else if(schedule != null)
   }// End of public AbstractInFileDeltaSchedule copyTo(final AbstractInFileDeltaSchedule)

   public Object clone()
   {
      return createDefault();
   }// End of public Object clone()
}// End of public abstract class AbstractInFileDeltaSchedule extends Key
