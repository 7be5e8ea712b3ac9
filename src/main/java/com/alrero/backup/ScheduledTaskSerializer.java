/*
 * Converts a vSphere scheduled task definition to and from a tagged binary stream for backup and
 * restore. The constructor copies a ScheduledTaskInfo into a ScheduledTaskSpec and classifies the
 * object the task targets. writeTo emits that spec, and deserialize reads the same layout back,
 * rebuilding both the spec and the target reference. Each scheduler and action subtype is encoded
 * as an enum tag, a presence marker and then its own fields, and the private write/read helper
 * pairs lay out the shared scheduler fields in one fixed order. Nothing in the stream names a
 * field, so the writer and the reader must stay field-for-field in step.
 */
package com.alrero.backup;

import com.vmware.vim25.Action;
import com.vmware.vim25.AfterStartupTaskScheduler;
import com.vmware.vim25.ClusterConfigSpecEx;
import com.vmware.vim25.CreateTaskAction;
import com.vmware.vim25.DailyTaskScheduler;
import com.vmware.vim25.DayOfWeek;
import com.vmware.vim25.HostConnectSpec;
import com.vmware.vim25.HourlyTaskScheduler;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodAction;
import com.vmware.vim25.MethodActionArgument;
import com.vmware.vim25.MonthlyByDayTaskScheduler;
import com.vmware.vim25.MonthlyByWeekdayTaskScheduler;
import com.vmware.vim25.MonthlyTaskScheduler;
import com.vmware.vim25.OnceTaskScheduler;
import com.vmware.vim25.RecurrentTaskScheduler;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.RunScriptAction;
import com.vmware.vim25.ScheduledTaskInfo;
import com.vmware.vim25.ScheduledTaskSpec;
import com.vmware.vim25.SendEmailAction;
import com.vmware.vim25.SendSNMPAction;
import com.vmware.vim25.StorageDrsConfigSpec;
import com.vmware.vim25.TaskScheduler;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.WeekOfMonth;
import com.vmware.vim25.WeeklyTaskScheduler;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.Profile;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Calendar;

/**
 * Holds one scheduled task, either loaded from the server or restored from a stream, together with
 * a description of its target object, so that the task can be written out and later recreated.
 */
public final class ScheduledTaskSerializer extends SpecBase implements VimEnumValues {
  /**
   * The task definition being written or restored. It is null when the constructor receives null
   * info or when the stream marks the spec as absent.
   */
  private ScheduledTaskSpec spec;
  /**
   * Tells which kind of object the task runs against. It decides which of the next two fields is
   * meaningful and which trailer deserialize expects after the spec.
   */
  private ObjectKind objectKind;
  /**
   * Reference to the target entity, set only when objectKind is ManagedEntity and a link was built
   * or read.
   */
  private InventoryLink managedEntityRef;
  /**
   * Name of the target host profile, set only when objectKind is Profile. The live profile object
   * is looked up again by this name on demand.
   */
  private String profileName;

  /**
   * Builds the serializer from live server data. The object kind and target are decided here,
   * through the server connection obtained from getService in loadFromInfo.
   */
  public ScheduledTaskSerializer(VmInventoryHelper helper, ScheduledTaskInfo schedTaskInfo)
      throws VmException {
    super(helper);

    // With null info, loadFromInfo returns before setting objectKind, so objectKind keeps its
    // default.
    this.spec = loadFromInfo(schedTaskInfo);
  }

  /**
   * Returns the held spec itself, not a copy. Callers that change it change what writeTo will
   * emit.
   */
  public final ScheduledTaskSpec checksum() {
    return spec;
  }

  /**
   * Resolves the target entity through the stored link. Returns null when the task does not target
   * a managed entity or no link was recorded.
   */
  public final ManagedEntity getManagedEntity() throws VmException {
    if (objectKind != ObjectKind.ManagedEntity) {
      return null;
    } else if (managedEntityRef == null) {
      return null;
    } else {
      return managedEntityRef.getEntity();
    }
  }

  /**
   * Finds the live host profile whose name equals the stored profileName. Returns null when the
   * kind is not Profile, when no name was recorded, or when no profile matches.
   */
  public final ManagedObject getProfile() throws VmException {
    if (objectKind != ObjectKind.Profile) {
      return null;
    } else if (profileName == null) {
      return null;
    } else {
	    // Profiles are matched by name rather than by reference, because only the name is kept in
	    // the stream.
	    Profile[] profiles = getService().getHostProfileManager().getProfile();
	    // The loop scans the profiles in order and returns the first one whose name matches. If
	    // the manager returns a null array, the loop is skipped and the method returns null.
	    for (int i = 0; (profiles != null) && (i < profiles.length); i++) {
	      if (profiles[i].getName().equals(profileName)) {
	        return profiles[i];
	      }
	    }
	
	    return null;
    }
  }

  /**
   * Exposes the target classification so that callers can choose between getManagedEntity and
   * getProfile.
   */
  public final ObjectKind getObjectKind() {
    return this.objectKind;
  }

  /**
   * Layout: a spec presence marker; then the scheduler tag and fields; then notification, name,
   * enabled and description; then the action tag and fields; and finally the objectKind trailer.
   * Example: a weekly task on Monday at 09:30 becomes the tag Weekly, a presence marker, seven
   * booleans (only Monday true), then hour 9, minute 30, interval, active time and expire time.
   */
  @Override
  public final void writeTo(DataOutput stream) throws VmException {
    ScheduledTaskSpec data = this.spec;
    // When the spec is absent, only its marker is written, and the method goes straight to the
    // objectKind trailer.
    if (writeNonNull(stream, data)) {
      // The instanceof tests go from subclass to superclass. MonthlyByDay and MonthlyByWeekday
      // extend Monthly, Monthly and Weekly extend Daily, Daily extends Hourly, and Hourly extends
      // Recurrent. Testing a parent first would capture a child and drop its extra fields.
      TaskScheduler taskScheduler = data.getScheduler();
      if (taskScheduler == null) {
        writeEnum(stream, RecurrenceType.Null);
      } else if (taskScheduler instanceof AfterStartupTaskScheduler) {
        writeEnum(stream, RecurrenceType.AfterStartup);
        AfterStartupTaskScheduler afterStartupScheduler = (AfterStartupTaskScheduler) taskScheduler;
        if (writeNonNull(stream, afterStartupScheduler)) {
          writeInt(stream, afterStartupScheduler.getMinute());
          // An after-startup scheduler has no interval, so only the base active and expire times
          // follow the minute.
          writeSchedulerBase(stream, taskScheduler);
        }
      } else if (taskScheduler instanceof MonthlyByDayTaskScheduler) {
        writeEnum(stream, RecurrenceType.MonthlyByDay);
        MonthlyByDayTaskScheduler monthlyByDayScheduler = (MonthlyByDayTaskScheduler) taskScheduler;
        if (writeNonNull(stream, monthlyByDayScheduler)) {
          writeInt(stream, monthlyByDayScheduler.getDay());
          // The day of month is written first. Then follow the inherited hour, minute, interval,
          // active and expire fields, so day 15 at 02:00 is written as 15, 2, 0, interval, active,
          // expire.
          writeMonthlyScheduler(stream, monthlyByDayScheduler);
        }
      } else if (taskScheduler instanceof MonthlyByWeekdayTaskScheduler) {
        writeEnum(stream, RecurrenceType.MonthlyByWeekday);
        MonthlyByWeekdayTaskScheduler monthlyByWeekdayScheduler =
            (MonthlyByWeekdayTaskScheduler) taskScheduler;
        if (writeNonNull(stream, monthlyByWeekdayScheduler)) {
          // The weekday and week-of-month enums are written as indexes. On read, each index is
          // looked up in a value table, and a negative index becomes null.
          writeEnum(stream, monthlyByWeekdayScheduler.getWeekday());
          writeEnum(stream, monthlyByWeekdayScheduler.getOffset());
          writeMonthlyScheduler(stream, monthlyByWeekdayScheduler);
        }
      } else if (taskScheduler instanceof MonthlyTaskScheduler) {
        writeEnum(stream, RecurrenceType.Monthly);
        MonthlyTaskScheduler monthlyScheduler = (MonthlyTaskScheduler) taskScheduler;
        if (writeNonNull(stream, monthlyScheduler)) {
          // A plain monthly scheduler adds no field of its own, so only the daily layout is
          // written after the marker.
          writeDailyScheduler(stream, (DailyTaskScheduler) monthlyScheduler);
        }
      } else if (taskScheduler instanceof WeeklyTaskScheduler) {
        writeEnum(stream, RecurrenceType.Weekly);
        WeeklyTaskScheduler weeklyScheduler = (WeeklyTaskScheduler) taskScheduler;
        if (writeNonNull(stream, weeklyScheduler)) {
          writeBoolean(stream, weeklyScheduler.isSunday());
          writeBoolean(stream, weeklyScheduler.isMonday());
          writeBoolean(stream, weeklyScheduler.isTuesday());
          writeBoolean(stream, weeklyScheduler.isWednesday());
          writeBoolean(stream, weeklyScheduler.isThursday());
          writeBoolean(stream, weeklyScheduler.isFriday());
          writeBoolean(stream, weeklyScheduler.isSaturday());
          writeDailyScheduler(stream, weeklyScheduler);
        }
      } else if (taskScheduler instanceof DailyTaskScheduler) {
        writeEnum(stream, RecurrenceType.Daily);
        DailyTaskScheduler scheduler = (DailyTaskScheduler) taskScheduler;
        if (writeNonNull(stream, scheduler)) {
          writeInt(stream, scheduler.getHour());
          // The hour is written here, and writeHourlyScheduler adds minute, interval and base
          // times. This gives the same layout as writeDailyScheduler.
          writeHourlyScheduler(stream, (HourlyTaskScheduler) scheduler);
        }
      } else if (taskScheduler instanceof HourlyTaskScheduler) {
        writeEnum(stream, RecurrenceType.Hourly);
        HourlyTaskScheduler hourlyScheduler = (HourlyTaskScheduler) taskScheduler;
        if (writeNonNull(stream, hourlyScheduler)) {
          writeInt(stream, hourlyScheduler.getMinute());
          writeRecurrentScheduler(stream, (RecurrentTaskScheduler) hourlyScheduler);
        }
      } else if (taskScheduler instanceof OnceTaskScheduler) {
        writeEnum(stream, RecurrenceType.Once);
        OnceTaskScheduler onceScheduler = (OnceTaskScheduler) taskScheduler;
        if (writeNonNull(stream, onceScheduler)) {
          writeCalendar(stream, onceScheduler.getRunAt());
          // The run-at time comes before the base times, and readSchedulerBase expects them in
          // this order.
          writeSchedulerBase(stream, taskScheduler);
        }
      } else if (taskScheduler instanceof RecurrentTaskScheduler) {
        writeEnum(stream, RecurrenceType.Recurrent);
        RecurrentTaskScheduler recurrentTaskScheduler = (RecurrentTaskScheduler) taskScheduler;
        if (writeNonNull(stream, recurrentTaskScheduler)) {
          writeInt(stream, recurrentTaskScheduler.getInterval());
          writeSchedulerBase(stream, taskScheduler);
        }
      } else {
        // An unknown scheduler subclass aborts the write. By then the spec presence marker has
        // already gone to the stream.
        throw new VmException(
            "["
                + getClass()
                + ".serialize] Unknown TaskSchedulerType="
                + taskScheduler.toString());
      }
      // These four fields follow the scheduler in every case. deserialize reads them back in this
      // same order.
      writeString(stream, data.getNotification());
      writeString(stream, data.getName());
      writeBoolean(stream, data.isEnabled());
      writeString(stream, data.getDescription());
      // Actions use the same scheme as schedulers: a tag, then a presence marker, then the fields,
      // with subclasses tested before the generic cases.
      Action act = data.getAction();
      if (act == null) {
        writeEnum(stream, AlarmActionType.Null);
      } else if (act instanceof CreateTaskAction) {
        writeEnum(stream, AlarmActionType.Create);
        CreateTaskAction taskAction = (CreateTaskAction) act;
        if (writeNonNull(stream, taskAction)) {
          writeString(stream, taskAction.getTaskTypeId());
          writeBoolean(stream, taskAction.isCancelable());
        }
      } else if (act instanceof MethodAction) {
        writeEnum(stream, AlarmActionType.Method);
        // The method action writes its own presence marker, name and argument list.
        writeMethodAction(stream, (MethodAction) act);
      } else if (act instanceof RunScriptAction) {
        writeEnum(stream, AlarmActionType.RunScript);
        RunScriptAction runScriptAction = (RunScriptAction) act;
        if (writeNonNull(stream, runScriptAction)) {
          writeString(stream, runScriptAction.getScript());
        }
      } else if (act instanceof SendEmailAction) {
        writeEnum(stream, AlarmActionType.SendEmail);
        SendEmailAction mailAction = (SendEmailAction) act;
        if (writeNonNull(stream, mailAction)) {
          writeString(stream, mailAction.getToList());
          writeString(stream, mailAction.getCcList());
          writeString(stream, mailAction.getSubject());
          writeString(stream, mailAction.getBody());
        }
      } else if (act instanceof SendSNMPAction) {
        writeEnum(stream, AlarmActionType.SendSNMP);
        SendSNMPAction sendSNMPAction = (SendSNMPAction) act;
        // An SNMP action carries no data, so only the presence marker is written. The reader then
        // creates an empty SendSNMPAction.
        if (writeNonNull(stream, sendSNMPAction)) {}
      } else {
        throw new VmException(
            "["
                + getClass()
                + ".serialize] Unknown ActionType="
                + act.toString());
      }
    }
    // The target trailer is written even when the spec was absent, because deserialize always
    // reads objectKind after the spec block. Kinds other than ManagedEntity and Profile add
    // nothing after the tag.
    writeEnum(stream, objectKind);
    if (objectKind == ObjectKind.ManagedEntity) {
      if (writeNonNull(stream, managedEntityRef)) {
        managedEntityRef.writeTo(stream);
      }
    } else if (objectKind == ObjectKind.Profile) {
      if (writeNonNull(stream, profileName)) {
        writeString(stream, profileName);
      }
    }
  }

  /**
   * Reads the layout produced by writeTo and replaces spec, objectKind and, for the matching kind,
   * managedEntityRef or profileName. Nested objects built along the way are appended to the
   * inherited children list.
   */
  public final void deserialize(DataInput stream) throws VmException {
    ScheduledTaskSpec out;
    TaskScheduler scheduler = null;
    // A missing spec still leaves the objectKind trailer to be read below.
    if (!readNonNull(stream)) {
      out = null;
    } else {
      out = new ScheduledTaskSpec();

      // The scheduler tag is read as an index and mapped back to a RecurrenceType. Each branch
      // then reads its own presence marker before the fields.
      RecurrenceType schedulerType = RecurrenceType.fromOrdinal(readIndex(stream));
      if (schedulerType == RecurrenceType.Null) {
        scheduler = null;
      } else if (schedulerType == RecurrenceType.AfterStartup) {
        if (!readNonNull(stream)) {
          scheduler = null;
        } else {
          AfterStartupTaskScheduler afterStartupTaskScheduler = new AfterStartupTaskScheduler();
          afterStartupTaskScheduler.setMinute(readInt(stream, 0));
          readSchedulerBase(stream, afterStartupTaskScheduler);
          scheduler = afterStartupTaskScheduler;
        }
      } else if (schedulerType == RecurrenceType.Daily) {
        if (!readNonNull(stream)) {
          scheduler = null;
        } else {
          DailyTaskScheduler dailyTaskScheduler = new DailyTaskScheduler();
          dailyTaskScheduler.setHour(readInt(stream, 0));
          // After the hour, readHourlyScheduler reads minute, interval, active and expire, in the
          // order that writeTo's Daily branch used.
          readHourlyScheduler(stream, dailyTaskScheduler);
          scheduler = dailyTaskScheduler;
        }
      } else if (schedulerType == RecurrenceType.Hourly) {
        if (!readNonNull(stream)) {
          scheduler = null;
        } else {
          HourlyTaskScheduler hourlyTaskScheduler = new HourlyTaskScheduler();
          hourlyTaskScheduler.setMinute(readInt(stream, 0));
          readRecurrentScheduler(stream, hourlyTaskScheduler);
          scheduler = hourlyTaskScheduler;
        }
      } else if (schedulerType == RecurrenceType.MonthlyByDay) {
        if (!readNonNull(stream)) {
          scheduler = null;
        } else {
          MonthlyByDayTaskScheduler monthlyByDayTaskScheduler = new MonthlyByDayTaskScheduler();
          monthlyByDayTaskScheduler.setDay(readInt(stream, 0));
          readMonthlyScheduler(stream, monthlyByDayTaskScheduler);
          scheduler = monthlyByDayTaskScheduler;
        }
      } else if (schedulerType == RecurrenceType.MonthlyByWeekday) {
        if (!readNonNull(stream)) {
          scheduler = null;
        } else {
          MonthlyByWeekdayTaskScheduler monthlyByWeekdayTaskScheduler =
              new MonthlyByWeekdayTaskScheduler();

          // A negative index stands for a null weekday. Any other index selects an entry from the
          // daysOfWeek table.
          short val = readIndex(stream);
          DayOfWeek[] daysOfWeek = this.daysOfWeek;
          DayOfWeek weekday;
          if (val < 0) {
            weekday = null;
          } else {
            weekday = daysOfWeek[val];
          }
          monthlyByWeekdayTaskScheduler.setWeekday(weekday);

          val = readIndex(stream);
          WeekOfMonth[] weeksOfMonth = this.weeksOfMonth;
          WeekOfMonth offset;
          if (val < 0) {
            offset = null;
          } else {
            offset = weeksOfMonth[val];
          }
          monthlyByWeekdayTaskScheduler.setOffset(offset);

          readMonthlyScheduler(stream, monthlyByWeekdayTaskScheduler);
          scheduler = monthlyByWeekdayTaskScheduler;
        }
      } else if (schedulerType == RecurrenceType.Monthly) {
        if (!readNonNull(stream)) {
          scheduler = null;
        } else {
          MonthlyTaskScheduler monthlyTaskScheduler = new MonthlyTaskScheduler();
          // No monthly-specific field precedes the daily layout, which matches writeTo's Monthly
          // branch.
          readDailyScheduler(stream, monthlyTaskScheduler);
          scheduler = monthlyTaskScheduler;
        }
      } else if (schedulerType == RecurrenceType.Once) {
        if (!readNonNull(stream)) {
          scheduler = null;
        } else {
          OnceTaskScheduler onceTaskScheduler = new OnceTaskScheduler();
          onceTaskScheduler.setRunAt(readCalendar(stream, null));
          readSchedulerBase(stream, onceTaskScheduler);
          scheduler = onceTaskScheduler;
        }
      } else if (schedulerType == RecurrenceType.Recurrent) {
        if (!readNonNull(stream)) {
          scheduler = null;
        } else {
          RecurrentTaskScheduler recurrentTaskScheduler = new RecurrentTaskScheduler();
          recurrentTaskScheduler.setInterval(readInt(stream, 0));
          readSchedulerBase(stream, recurrentTaskScheduler);
          scheduler = recurrentTaskScheduler;
        }
      } else if (schedulerType == RecurrenceType.Weekly) {
        if (!readNonNull(stream)) {
          scheduler = null;
        } else {
          WeeklyTaskScheduler weeklyTaskScheduler = new WeeklyTaskScheduler();
          // The seven day flags are read Sunday through Saturday, in the order they were written.
          weeklyTaskScheduler.setSunday(readBoolean(stream, false));
          weeklyTaskScheduler.setMonday(readBoolean(stream, false));
          weeklyTaskScheduler.setTuesday(readBoolean(stream, false));
          weeklyTaskScheduler.setWednesday(readBoolean(stream, false));
          weeklyTaskScheduler.setThursday(readBoolean(stream, false));
          weeklyTaskScheduler.setFriday(readBoolean(stream, false));
          weeklyTaskScheduler.setSaturday(readBoolean(stream, false));
          readDailyScheduler(stream, weeklyTaskScheduler);
          scheduler = weeklyTaskScheduler;
        }
      } else {
        throw new VmException(
            "[" + getClass() + ".deserialize] Unknown TaskSchedulerType=" + schedulerType.toString());
      }
      // Once the scheduler is set, the common fields are read in the order that writeTo emitted
      // them.
      out.setScheduler(scheduler);
      out.setNotification(readString(stream, null));
      out.setName(readString(stream, null));
      out.setEnabled(readBoolean(stream, false));
      out.setDescription(readString(stream, null));

      Action action = null;

      // The action tag is read next. For every tag except Method, a presence marker is read here
      // before the fields.
      AlarmActionType actionType = AlarmActionType.fromOrdinal(readIndex(stream));
      if (actionType == AlarmActionType.Null) {
        action = null;
      } else if (actionType == AlarmActionType.Create) {
        if (!readNonNull(stream)) {
          action = null;
        } else {
          CreateTaskAction createTaskAction = new CreateTaskAction();
          createTaskAction.setTaskTypeId(readString(stream, null));
          createTaskAction.setCancelable(readBoolean(stream, false));
          action = createTaskAction;
        }
      } else if (actionType == AlarmActionType.Method) {
        // readMethodAction reads its own presence marker and may return null.
        action = readMethodAction(stream);
      } else if (actionType == AlarmActionType.RunScript) {
        if (!readNonNull(stream)) {
          action = null;
        } else {
          RunScriptAction runScriptAction = new RunScriptAction();
          runScriptAction.setScript(readString(stream, null));
          action = runScriptAction;
        }
      } else if (actionType == AlarmActionType.SendEmail) {
        if (!readNonNull(stream)) {
          action = null;
        } else {
          SendEmailAction sendEmailAction = new SendEmailAction();
          sendEmailAction.setToList(readString(stream, null));
          sendEmailAction.setCcList(readString(stream, null));
          sendEmailAction.setSubject(readString(stream, null));
          sendEmailAction.setBody(readString(stream, null));
          action = sendEmailAction;
        }
      } else if (actionType == AlarmActionType.SendSNMP) {
        if (!readNonNull(stream)) {
          action = null;
        } else {
          // No fields follow an SNMP action, so a fresh empty action is enough.
          action = new SendSNMPAction();
        }
      } else {
        throw new VmException(
            "["
                + getClass()
                + ".deserialize] Unknown ScheduleActionType="
                + actionType.toString());
      }
      out.setAction(action);
    }
    // spec is replaced before the trailer is read, so a failure while reading the trailer leaves
    // the new spec in place.
    spec = out;

    // The trailer is read after the spec block even when the spec was absent.
    objectKind = ObjectKind.fromOrdinal(readIndex(stream));
    if (objectKind == ObjectKind.ManagedEntity) {
      if (readNonNull(stream)) {
        // A link with no entity is created and then filled from the stream. It does not resolve
        // anything on the server at this point.
        managedEntityRef = new InventoryLink(getContext(), (ManagedEntity) null);
        managedEntityRef.readFrom(stream);

        // The link is registered as a child of this object.
        children.add(managedEntityRef);
      }
    } else if (objectKind == ObjectKind.Profile) {
      if (readNonNull(stream)) {
        profileName = readString(stream, null);
      }
    }
  }

  /**
   * Copies the scheduling fields into a new spec and classifies the task's target object. Returns
   * null, and leaves objectKind untouched, when no info is given.
   */
  private ScheduledTaskSpec loadFromInfo(ScheduledTaskInfo from) throws VmException {
    if (from == null) return null;

    ScheduledTaskSpec result = new ScheduledTaskSpec();

    // The action and scheduler objects are passed straight to the new spec's setters rather than
    // rebuilt field by field.
    result.setAction(from.getAction());
    result.setDescription(from.getDescription());
    result.setEnabled(from.isEnabled());
    result.setName(from.getName());
    result.setNotification(from.getNotification());
    result.setScheduler(from.getScheduler());

    // Both target fields are cleared first, so that only the branch matching the resolved kind
    // sets one of them.
    this.managedEntityRef = null;
    this.profileName = null;

    ManagedObject managedObj = null;
    // Any failure while resolving the target reference is treated like an unresolvable target, so
    // the kind becomes Unknown instead of the constructor failing.
    try {
      managedObj = MorUtil.createExactManagedObject(getService().getServerConnection(),
          from.getTaskObject());
    } catch (Exception ex) {
    	managedObj = null;
    }

    if (managedObj == null) {
      this.objectKind = ObjectKind.Unknown;
      log("ScheduledTaskSpec NULL type");
    } else if (managedObj instanceof ManagedEntity) {
      this.objectKind = ObjectKind.ManagedEntity;
      // The link is built from the original reference, not from the resolved object.
      this.managedEntityRef = new InventoryLink(getContext(), from.getTaskObject());
    } else if (managedObj instanceof Profile) {
      // Only the profile's name is kept, and getProfile later searches for it again by this name.
      this.objectKind = ObjectKind.Profile;
      this.profileName = ((Profile) managedObj).getName();
    } else if (managedObj instanceof StorageResourceManager) {
      // For this kind, neither a link nor a name is stored, so the trailer written for it is only
      // the kind tag.
      this.objectKind = ObjectKind.StorageResourceManager;
    } else {
      this.objectKind = ObjectKind.Unknown;
      log("ScheduledTaskSpec unknown type: " + managedObj.getClass().getName());
    }

    return result;
  }

  /**
   * Writes the active and expire times that every scheduler shares. This is the last part of each
   * scheduler layout.
   */
  private void writeSchedulerBase(DataOutput stream, TaskScheduler input) throws VmException {
    if (input == null) {
      return;
    }
    writeCalendar(stream, input.getActiveTime());
    writeCalendar(stream, input.getExpireTime());
  }

  /**
   * Reads the active and expire times in the same order that writeSchedulerBase wrote them.
   */
  private void readSchedulerBase(DataInput stream, TaskScheduler input) throws VmException {
    if (input == null) {
      return;
    }
    Calendar activeTime = readCalendar(stream, null);
    input.setActiveTime(activeTime);
    Calendar expireTime = readCalendar(stream, null);
    input.setExpireTime(expireTime);
  }

  /**
   * Writes the minute, then the interval and base times. Daily-based layouts reach this method
   * through writeDailyScheduler.
   */
  private void writeHourlyScheduler(DataOutput stream, HourlyTaskScheduler param) throws VmException {
    if (param == null) {
      return;
    }
    writeInt(stream, param.getMinute());
    writeRecurrentScheduler(stream, param);
  }

  /**
   * Counterpart of writeHourlyScheduler. It reads the minute, then the interval and the base
   * times.
   */
  private void readHourlyScheduler(DataInput stream, HourlyTaskScheduler param) throws VmException {
    if (param == null) {
      return;
    }
    param.setMinute(readInt(stream, 0));
    readRecurrentScheduler(stream, param);
  }

  /**
   * Writes the repeat interval ahead of the base times.
   */
  private void writeRecurrentScheduler(DataOutput stream, RecurrentTaskScheduler param) throws VmException {
    if (param == null) {
      return;
    }
    writeInt(stream, param.getInterval());
    writeSchedulerBase(stream, param);
  }

  /**
   * Reads the interval, then the base times, which mirrors writeRecurrentScheduler.
   */
  private void readRecurrentScheduler(DataInput stream, RecurrentTaskScheduler param) throws VmException {
    if (param == null) {
      return;
    }
    param.setInterval(readInt(stream, 0));
    readSchedulerBase(stream, param);
  }

  /**
   * Adds nothing of its own. The caller writes the subclass fields (the day, or the weekday and
   * offset) before calling it.
   */
  private void writeMonthlyScheduler(DataOutput stream, MonthlyTaskScheduler param) throws VmException {
    if (param == null) {
      return;
    }
    writeDailyScheduler(stream, param);
  }

  /**
   * Counterpart of writeMonthlyScheduler. It reads only the daily layout.
   */
  private void readMonthlyScheduler(DataInput stream, MonthlyTaskScheduler param) throws VmException {
    if (param == null) {
      return;
    }
    readDailyScheduler(stream, param);
  }

  /**
   * Writes the hour and then the whole hourly layout. An hour of 2 at minute 0 gives 2, 0,
   * interval, active time and expire time.
   */
  private void writeDailyScheduler(DataOutput stream, DailyTaskScheduler param) throws VmException {
    if (param == null) {
      return;
    }
    writeInt(stream, param.getHour());
    writeHourlyScheduler(stream, param);
  }

  /**
   * Reads the hour, then delegates to readHourlyScheduler, so the field order matches
   * writeDailyScheduler.
   */
  private void readDailyScheduler(DataInput stream, DailyTaskScheduler param) throws VmException {
    if (param == null) {
      return;
    }
    param.setHour(readInt(stream, 0));
    readHourlyScheduler(stream, param);
  }

  // Each argument is written as a type tag followed by the matching spec data.
  private void writeMethodAction(DataOutput stream, MethodAction param) throws VmException {
    // The method action writes its own presence marker, so a null action becomes only a marker.
    if (!writeNonNull(stream, param)) {
      return;
    }
    writeString(stream, param.getName());

    // A null argument array is written as a count of 0. An empty array is also 0, and both read
    // back as a null argument list.
    MethodActionArgument[] arguments = param.getArgument();
    int length = 0;
    if (arguments == null) {
      writeCount(stream, length);
    } else {
      length = arguments.length;
      writeCount(stream, length);

      for (MethodActionArgument arg : arguments) {
        // Each element gets its own presence marker, so null entries in the array are read back as
        // null entries.
        if (writeNonNull(stream, arg)) {
          Object obj = arg.getValue();
          if (obj == null) {
            writeEnum(stream, ManagedObjectType.Null);
          } else if (obj instanceof ResourceConfigSpec) {
            writeEnum(stream, ManagedObjectType.ResPool);
            ResourceConfigSpecWrapper pool = new ResourceConfigSpecWrapper(getContext(),
                    (ResourceConfigSpec) arg.getValue());
            pool.writeTo(stream);
          } else if (obj instanceof ClusterConfigSpecEx) {
            writeEnum(stream, ManagedObjectType.Cluster);
            ClusterConfigSerializer cluster = new ClusterConfigSerializer(getContext(),
                    (ClusterConfigSpecEx) arg.getValue());
            cluster.writeTo(stream);
          } else if (obj instanceof VirtualMachineConfigSpec) {
            writeEnum(stream, ManagedObjectType.VMConfig);
            VmConfigSpecSerializer vmConfig = new VmConfigSpecSerializer(getContext(),
                    (VirtualMachineConfigSpec) arg.getValue());
            vmConfig.writeTo(stream);
          } else if (obj instanceof VirtualMachineRelocateSpec) {
            writeEnum(stream, ManagedObjectType.VMRelocate);
            VmRelocateSpecStream vmRelocate = new VmRelocateSpecStream(getContext(),
                    (VirtualMachineRelocateSpec) arg.getValue());
            vmRelocate.writeTo(stream);
          } else if (obj instanceof VirtualMachineCloneSpec) {
            writeEnum(stream, ManagedObjectType.VMClone);
            CloneSpecSerializer copy = new CloneSpecSerializer(getContext(),
                    (VirtualMachineCloneSpec) arg.getValue());
            copy.writeTo(stream);
          } else if (obj instanceof VirtualMachineMovePriority) {
            // A move priority is tagged VMMove and written as its enum index.
            writeEnum(stream, ManagedObjectType.VMMove);
            writeEnum(stream, (VirtualMachineMovePriority) obj);
          } else if (obj instanceof HostConnectSpec) {
            writeEnum(stream, ManagedObjectType.Host);
            HostConnectNode connect = new HostConnectNode(getContext(),
                    (HostConnectSpec) arg.getValue());
            connect.writeTo(stream);
          } else if (obj instanceof StorageDrsConfigSpec) {
            writeEnum(stream, ManagedObjectType.StoragePod);
            StorageDrsConfigSerializer storage = new StorageDrsConfigSerializer(getContext(),
                    (StorageDrsConfigSpec) arg.getValue());
            storage.writeTo(stream);
          } else if (obj instanceof ManagedObjectReference) {
            writeEnum(stream, ManagedObjectType.MOR);
            InventoryLink morRef = new InventoryLink(getContext(),
                    (ManagedObjectReference) arg.getValue());
            morRef.writeTo(stream);
          } else {
            // Values of any other type are tagged Base and handed to the generic object writer.
            writeEnum(stream, ManagedObjectType.Base);
            writeObject(stream, arg.getValue());
          }
        }
      }
    }
  }

  /**
   * Rebuilds a MethodAction from the layout that writeMethodAction produced. Each typed argument
   * is read through the matching serializer, which is then registered in children.
   */
  private MethodAction readMethodAction(DataInput stream) throws VmException {
    MethodAction arg;
    if (!readNonNull(stream)) {
      arg = null;
    } else {
      arg = new MethodAction();
      arg.setName(readString(stream, null));

      // The argument list starts as null, so a count of zero leaves the action with no array at
      // all.
      arg.setArgument(null);

      short length = readCount(stream);
      // The count is read as a short. Only a positive count allocates an array and reads that many
      // entries.
      if (length > 0) {
        MethodActionArgument[] args = new MethodActionArgument[length];
        for (int i = 0; i < length; i++) {
          if (!readNonNull(stream)) {
            args[i] = null;
          } else {
            MethodActionArgument argument = new MethodActionArgument();
            // The argument type tag selects the matching serializer. The tag Null falls into the
            // last branch and yields a null value.
            ManagedObjectType objectType = ManagedObjectType.fromOrdinal(readIndex(stream));
            if (objectType == ManagedObjectType.Base) {
              argument.setValue(readObject(stream, null));
            } else if (objectType == ManagedObjectType.ResPool) {
              ResourceConfigSpecWrapper pool = new ResourceConfigSpecWrapper(getContext(), null);
              pool.readFrom(stream);

              children.add(pool);
              // The argument value is taken from the child serializer after it has read its data.
              argument.setValue(pool.checksum());
            } else if (objectType == ManagedObjectType.Cluster) {
              ClusterConfigSerializer cluster = new ClusterConfigSerializer(getContext(),
                      (ClusterConfigSpecEx) null);
              cluster.deserialize(stream);

              children.add(cluster);
              argument.setValue(cluster.checksum());
            } else if (objectType == ManagedObjectType.VMConfig) {
              VmConfigSpecSerializer vmConfig = new VmConfigSpecSerializer(getContext(), null);
              vmConfig.readFrom(stream);

              children.add(vmConfig);
              argument.setValue(vmConfig.checksum());
            } else if (objectType == ManagedObjectType.VMRelocate) {
              VmRelocateSpecStream vmRelocate = new VmRelocateSpecStream(getContext(), null);
              vmRelocate.readFrom(stream);

              children.add(vmRelocate);
              argument.setValue(vmRelocate.checksum());
            } else if (objectType == ManagedObjectType.VMClone) {
              CloneSpecSerializer copy = new CloneSpecSerializer(getContext(), null);
              copy.deserialize(stream);

              children.add(copy);
              argument.setValue(copy.checksum());
            } else if (objectType == ManagedObjectType.VMMove) {
              short val = readIndex(stream);
              VirtualMachineMovePriority[] machineMovePriorities = this.virtualMachineMovePriorities;
              VirtualMachineMovePriority priority;
              if (val < 0) {
                priority = null;
              } else {
                // The index comes from the same enum-index write that the VMMove tag uses. A
                // negative index gives a null priority.
                priority = machineMovePriorities[val];
              }
              argument.setValue(priority);
            } else if (objectType == ManagedObjectType.Host) {
              HostConnectNode connect = new HostConnectNode(getContext(), null);
              connect.read(stream);

              children.add(connect);
              argument.setValue(connect.checksum());
            } else if (objectType == ManagedObjectType.StoragePod) {
              StorageDrsConfigSerializer storage = new StorageDrsConfigSerializer(getContext(),
                      (StorageDrsConfigSpec) null);
              storage.deserialize(stream);

              children.add(storage);
              argument.setValue(storage.checksum());
            } else if (objectType == ManagedObjectType.MOR) {
              InventoryLink source = new InventoryLink(getContext(),
                      (ManagedObjectReference) null);
              source.readFrom(stream);

              children.add(source);
              // The argument holds the plain reference read into the link, which matches the
              // reference type written on the other side.
              argument.setValue(source.getReference());
            } else {
              // Tags that no branch handles, including Null, leave the argument present but with a
              // null value.
              argument.setValue(null);
            }
            args[i] = argument;
          }
        }
        arg.setArgument(args);
      }
    }
    return arg;
  }
}
