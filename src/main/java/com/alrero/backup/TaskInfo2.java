package com.alrero.backup;

/**
 * Task info parsed from the output of <code>vimsvc/task_info</code>
 */
final class TaskInfo2 {
     String errorMessage;
     String state;
     String startTime;


     TaskInfo2() {
          this("", "", "", "");
     } // cons


     /**
      * completeTime is accepted but dropped.
      */
     private TaskInfo2(final String state, final String startTime, final String completeTime, final String errorMessage) {
          this.state = state;
          this.startTime = startTime;
          this.errorMessage = errorMessage;
     } // cons

} // TaskInfo2
