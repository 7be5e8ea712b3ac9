/*
 * Holds, as interface constants, the values() arrays of a set of vim25 enums so that implementing
 * classes such as VddkDisk can use them unqualified. Each values() call returns a new array, so
 * each field is the one array captured at initialization and shared by every user. The day-of-week
 * field is filled through initDaysOfWeek. That method also calls values() on five more enums,
 * which makes their classes initialize at that point.
 */
package com.alrero.backup;

import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.AutoStartWaitHeartbeatSetting;
import com.vmware.vim25.CustomizationLicenseDataMode;
import com.vmware.vim25.CustomizationNetBIOSMode;
import com.vmware.vim25.CustomizationSysprepRebootOption;
import com.vmware.vim25.DasVmPriority;
import com.vmware.vim25.DayOfWeek;
import com.vmware.vim25.DpmBehavior;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.FibreChannelPortType;
import com.vmware.vim25.HostFirewallRuleDirection;
import com.vmware.vim25.HostFirewallRulePortType;
import com.vmware.vim25.HostInternetScsiHbaNetworkBindingSupportType;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.MetricAlarmOperator;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.StateAlarmOperator;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachineRelocateTransformation;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.WeekOfMonth;

/**
 * Fields in an interface are implicitly public static final; implementers inherit the names, and
 * other code reaches them as VimEnumValues.name.
 */
public interface VimEnumValues
{
	// Enum for ManagedEntityStatus
	public final static ManagedEntityStatus[] managedEntityStatuses = ManagedEntityStatus.values();

	// Enum for MetricAlarmOperator
	public final static MetricAlarmOperator[] metricAlarmOperators = MetricAlarmOperator.values();

	// Enum for StateAlarmOperator
	public final static StateAlarmOperator[] stateAlarmOperators = StateAlarmOperator.values();

	// Enum for DpmBehavior
	public final static DpmBehavior[] dpmBehaviors = DpmBehavior.values();

	// Enum for DasVmPriority
	public final static DasVmPriority[] dasVmPriorities = DasVmPriority.values();

	// Enum for DrsBehavior
	public final static DrsBehavior[] drsBehaviors = DrsBehavior.values();

	// Enum for SharesLevel
	public final static SharesLevel[] sharesLevels = SharesLevel.values();

	// Enum for VirtualSCSISharing
	public final static VirtualSCSISharing[] virtualScsiSharings = VirtualSCSISharing.values();

	// Enum for DayOfWeek
	public final static DayOfWeek[] daysOfWeek = initDaysOfWeek();

	// Enum for WeekOfMonth
	public final static WeekOfMonth[] weeksOfMonth = WeekOfMonth.values();

	// Enum for ArrayUpdateOperation
	public final static ArrayUpdateOperation[] arrayUpdateOperations = ArrayUpdateOperation.values();

	// Enum for VirtualDeviceConfigSpecOperation
	public final static VirtualDeviceConfigSpecOperation[] virtualDeviceConfigSpecOperations = VirtualDeviceConfigSpecOperation.values();

	// Enum for VirtualDeviceConfigSpecFileOperation
	public final static VirtualDeviceConfigSpecFileOperation[] virtualDeviceConfigSpecFileOperations = VirtualDeviceConfigSpecFileOperation.values();

	// Enum for VirtualMachineMovePriority
	public final static VirtualMachineMovePriority[] virtualMachineMovePriorities = VirtualMachineMovePriority.values();

	// Enum for VirtualMachineRelocateTransformation
	public final static VirtualMachineRelocateTransformation[] virtualMachineRelocateTransformations = VirtualMachineRelocateTransformation.values();

	// Enum for CustomizationNetBIOSMode
	public final static CustomizationNetBIOSMode customizationNetBIOSModes[] = CustomizationNetBIOSMode.values();

	// Enum for CustomizationSysprepRebootOption
	public final static CustomizationSysprepRebootOption[] customizationSysprepRebootOptions = CustomizationSysprepRebootOption.values();

	// Enum for CustomizationLicenseDataMode
	public final static CustomizationLicenseDataMode[] customizationLicenseDataModes = CustomizationLicenseDataMode.values();

	/**
	 * Serves as the initializer for daysOfWeek. Calling values() invokes a static method on each
	 * enum, so each of those enum classes is initialized here. Only the DayOfWeek array is kept.
	 */
	public static DayOfWeek[] initDaysOfWeek()
	{
		HostFirewallRulePortType.values();
		HostFirewallRuleDirection.values();
		AutoStartWaitHeartbeatSetting.values();
		FibreChannelPortType.values();
		HostInternetScsiHbaNetworkBindingSupportType.values();
		// Array positions follow the declaration order of DayOfWeek, so any index lookup into
		// daysOfWeek relies on that order.
		return DayOfWeek.values();
	}
}
