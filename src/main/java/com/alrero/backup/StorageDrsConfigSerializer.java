/*
 * Turns a storage DRS configuration into a compact binary stream and rebuilds a
 * StorageDrsConfigSpec from that stream. Both constructors reduce their input to a single
 * StorageDrsConfigSpec field: the info form is wrapped into spec objects, and the spec form is
 * kept as given. writeTo walks the pod config, its rules and options, then the per-VM configs,
 * writing a presence marker before each nested object and a count before each array. deserialize
 * and readPodConfigSpec read the same values purely by position, so every field must be read in
 * exactly the order it was written. Null and empty arrays are both written as a zero count and
 * read back as null.
 */
package com.alrero.backup;

import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.ArrayUpdateSpec;
import com.vmware.vim25.ClusterAffinityRuleSpec;
import com.vmware.vim25.ClusterAntiAffinityRuleSpec;
import com.vmware.vim25.ClusterRuleInfo;
import com.vmware.vim25.ClusterRuleSpec;
import com.vmware.vim25.ClusterVmHostRuleInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.StorageDrsConfigInfo;
import com.vmware.vim25.StorageDrsConfigSpec;
import com.vmware.vim25.StorageDrsIoLoadBalanceConfig;
import com.vmware.vim25.StorageDrsOptionSpec;
import com.vmware.vim25.StorageDrsPodConfigInfo;
import com.vmware.vim25.StorageDrsPodConfigSpec;
import com.vmware.vim25.StorageDrsSpaceLoadBalanceConfig;
import com.vmware.vim25.StorageDrsVmConfigInfo;
import com.vmware.vim25.StorageDrsVmConfigSpec;
import com.vmware.vim25.VirtualDiskAntiAffinityRuleSpec;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * <p> Utility class to serialize/deserialize a StorageDrsConfigSpec
 * instance. </p>
 *
 */
public final class  StorageDrsConfigSerializer extends SpecBase
  implements VimEnumValues
{

  /**
   * The spec that writeTo writes and deserialize replaces; null stands for an absent configuration
   * and is written as a single absent marker.
   */
  private StorageDrsConfigSpec _configSpec;

  public StorageDrsConfigSerializer(VmInventoryHelper helper,
    StorageDrsConfigInfo configInfo)
  {
    super(helper);
    // A null info leaves the spec null, so writeTo emits only the absent marker.
    if (configInfo == null)
    {
      _configSpec = null;

    } else
    {
      // create new storage drs config spec from config info
      StorageDrsConfigSpec configSpec = new StorageDrsConfigSpec();
      configSpec.setPodConfigSpec(
        toPodConfigSpec(configInfo.getPodConfig()));

      // vmConfig[] is wrapped into vmConfigSpec[] without array operations
      StorageDrsVmConfigSpec[] vmConfigSpec = null;
      StorageDrsVmConfigInfo[] vmConfig = configInfo.getVmConfig();
      // A null vmConfig and an empty one both leave the spec array null, and writeTo writes either
      // one as a zero count.
      if (vmConfig != null && vmConfig.length > 0)
      {
        vmConfigSpec = new StorageDrsVmConfigSpec[vmConfig.length];
        for (int i = 0; i < vmConfig.length; i++)
        {
          vmConfigSpec[i] = new StorageDrsVmConfigSpec();
          // Each info is placed by reference into its wrapper and no operation is set on the
          // wrapper.
          vmConfigSpec[i].setInfo(vmConfig[i]);
        }
      }
      configSpec.setVmConfigSpec(vmConfigSpec);
      _configSpec = configSpec;
    }
  }

  public StorageDrsConfigSerializer(VmInventoryHelper helper,
    StorageDrsConfigSpec configSpec)
  {
    super(helper);
    // Keeps the caller's spec reference as is, so later changes made through that reference show
    // up in what writeTo writes.
    _configSpec = configSpec;
  }

  /**
   * Returns the held spec unchanged: null when absent, or the object built by the last deserialize
   * call.
   */
  public final StorageDrsConfigSpec checksum()
  {
    return _configSpec;
  }

  @Override
  public final void writeTo(DataOutput out)
  {
    StorageDrsConfigSpec configSpec = _configSpec;
    // The boolean result of writeNonNull gates the fields that follow; each nested object below
    // uses this marker-then-fields pattern, mirrored one to one by the readNonNull calls on the
    // read side.
    if (writeNonNull(out, configSpec))
    {
      StorageDrsPodConfigSpec pod =
        configSpec.getPodConfigSpec();
      if (writeNonNull(out, pod))
      {
        // These five scalars are read back by readPodConfigSpec in this exact order, so adding or
        // reordering a field here needs the same change there.
        writeNullableBoolean(out, pod.getEnabled());
        writeNullableBoolean(out, pod.getIoLoadBalanceEnabled());
        writeString(out, pod.getDefaultVmBehavior());
        writeNullableInt(out, pod.getLoadBalanceInterval());
        writeNullableBoolean(out, pod.getDefaultIntraVmAffinity());

        // spaceLoadBalanceConfig
        StorageDrsSpaceLoadBalanceConfig spaceLoadBalanceConfig =
          pod.getSpaceLoadBalanceConfig();
        if (writeNonNull(out, spaceLoadBalanceConfig))
        {
          writeNullableInt(out, spaceLoadBalanceConfig.getSpaceUtilizationThreshold());
          writeNullableInt(out, spaceLoadBalanceConfig.getMinSpaceUtilizationDifference());
        }

        // ioLoadBalanceConfig
        StorageDrsIoLoadBalanceConfig ioLoadBalanceConfig =
          pod.getIoLoadBalanceConfig();
        if (writeNonNull(out, ioLoadBalanceConfig))
        {
          writeNullableInt(out, ioLoadBalanceConfig.getIoLatencyThreshold());
          writeNullableInt(out, ioLoadBalanceConfig.getIoLoadImbalanceThreshold());
        }

        // rule[]
        ClusterRuleSpec[] rules = pod.getRule();
        // A count of 0 is read back as a null rule array, so an empty array does not survive the
        // round trip as an empty array.
        if (rules == null)
        {
          writeCount(out, 0);

        } else
        {
          // Example: rules {null, vmHostSpec} writes count 2, an absent marker, then a present
          // marker, the ClusterVmHost tag, a present marker, three group names, six base fields,
          // the operation and the remove key.
          writeCount(out, rules.length);
          for (ClusterRuleSpec ruleSpec : rules)
          {
            if (writeNonNull(out, ruleSpec))
            {
              // ClusterRuleSpec.info
              ClusterRuleInfo info = ruleSpec.getInfo();
              // The type tag comes before the rule body so the reader knows which subclass to
              // build; a null info writes only the Null tag and no body.
              if (info == null)
              {
                writeEnum(out, DrsRuleType.Null);

              } else if (info instanceof ClusterAffinityRuleSpec)
              {
                // The subclasses are tested before the final fallback because each of them is also
                // a ClusterRuleInfo and would otherwise be written with only the common fields.
                writeEnum(out, DrsRuleType.ClusterAffinity);
                ClusterAffinityRuleSpec rule = (ClusterAffinityRuleSpec) info;
                // info is non-null here, so this marker is written as present;
                // readClusterAffinityRule consumes it before reading the VM count.
                if (writeNonNull(out, rule))
                {
                  // vm
                  ManagedObjectReference[] refs = rule.getVm();
                  if (refs == null)
                  {
                    writeCount(out, 0);
                  } else
                  {
                    // The VM references come first, then the common rule fields, which matches the
                    // order in readClusterAffinityRule.
                    writeCount(out, refs.length);
                    for (ManagedObjectReference ref : refs)
                    {
                      writeReference(out, ref);
                    }
                  }
                  // ClusterRuleInfo
                  writeClusterRuleInfo(out, rule);
                }

              } else if (info instanceof ClusterAntiAffinityRuleSpec)
              {
                // Same layout as the affinity branch, read back by readClusterAntiAffinityRule.
                writeEnum(out, DrsRuleType.ClusterAntiAffinity);
                ClusterAntiAffinityRuleSpec rule = (ClusterAntiAffinityRuleSpec) info;
                if (writeNonNull(out, rule))
                {
                  // vm
                  ManagedObjectReference[] refs = rule.getVm();
                  if (refs == null)
                  {
                    writeCount(out, 0);
                  } else
                  {
                    writeCount(out, refs.length);
                    for (ManagedObjectReference ref : refs)
                    {
                      writeReference(out, ref);
                    }
                  }
                  // ClusterRuleInfo
                  writeClusterRuleInfo(out, rule);
                }

              } else if (info instanceof ClusterVmHostRuleInfo)
              {
                writeEnum(out, DrsRuleType.ClusterVmHost);
                // ClusterVmHostRuleInfo
                final ClusterVmHostRuleInfo rule = (ClusterVmHostRuleInfo) info;
                if (writeNonNull(out, rule))
                {
                  // The three group names come before the common rule fields, matching the inline
                  // reading of this type in readPodConfigSpec.
                  writeString(out, rule.getVmGroupName());
                  writeString(out, rule.getAffineHostGroupName());
                  writeString(out, rule.getAntiAffineHostGroupName());
                  // ClusterRuleInfo
                  writeClusterRuleInfo(out, rule);
                }

              } else if (info instanceof VirtualDiskAntiAffinityRuleSpec)
              {
                writeEnum(out, DrsRuleType.VirtualDiskAntiAffinity);
                // No marker is written here because writeVirtualDiskAntiAffinityRule writes its
                // own presence marker.
                writeVirtualDiskAntiAffinityRule(out,
                  (VirtualDiskAntiAffinityRuleSpec) info);

              } else
              {
                // Any other ClusterRuleInfo subclass is tagged Base and loses its subclass fields;
                // it reads back as a plain ClusterRuleInfo.
                writeEnum(out, DrsRuleType.Base);
                writeClusterRuleInfo(out, info);
              }
              // The operation and remove key follow the info for every present rule spec,
              // including those tagged Null.
              writeArrayUpdateSpec(out, ruleSpec);
            }
          }
          // for (ClusterRuleSpec ruleSpec : rules)
        }
        // if (rules == null) ... else

        // option[]
        StorageDrsOptionSpec[] options = pod.getOption();
        if (options == null)
        {
          writeCount(out, 0);

        } else
        {
          writeCount(out, options.length);
          for (StorageDrsOptionSpec opt : options)
          {
            if (writeNonNull(out, opt))
            {
              OptionValue option = opt.getOption();
              if (writeNonNull(out, option))
              {
                // The value is written through writeObject because OptionValue holds it as an
                // Object; the key comes after it, and the reader uses the same order.
                writeObject(out, option.getValue());
                writeString(out, option.getKey());
              }
              // Each present option spec also carries its operation and remove key.
              writeArrayUpdateSpec(out, opt);
            }
          }
          // for (StorageDrsOptionSpec opt : options)
        }
        // if (options == null) ... else

      }


      // vmConfigSpec
      StorageDrsVmConfigSpec[] vmConfigSpec = configSpec.getVmConfigSpec();
      // The VM config array is written outside the pod block, so it is written even when the pod
      // config is null.
      if (vmConfigSpec == null)
      {
        writeCount(out, 0);

      } else
      {
        writeCount(out, vmConfigSpec.length);
        for (StorageDrsVmConfigSpec spec : vmConfigSpec)
        {
          if (writeNonNull(out, spec))
          {
            StorageDrsVmConfigInfo info = spec.getInfo();
            if (writeNonNull(out, info))
            {
              writeReference(out, info.getVm());
              writeNullableBoolean(out, info.getEnabled());
              writeString(out, info.getBehavior());
              writeNullableBoolean(out, info.getIntraVmAffinity());
              // A null intraVmAntiAffinity writes only an absent marker.
              writeVirtualDiskAntiAffinityRule(out, info.getIntraVmAntiAffinity());
            }
            // The operation and remove key follow the info, as they do for rules and options.
            writeArrayUpdateSpec(out, spec);
          }
        }
        // for (StorageDrsVmConfigSpec spec : vmConfigSpec)
      }
      // if (vmConfigSpec == null) ... else

    }
    // if (writeNonNull(out, configSpec))
  }

  /**
   * Reads the layout produced by writeTo. _configSpec is assigned only at the end, so an exception
   * thrown partway through leaves the previous value in place.
   */
  public final void deserialize(DataInput in)
  {
    StorageDrsConfigSpec spec = null;
    // An absent marker leaves spec null and reads nothing more.
    if (readNonNull(in))
    {
      spec = new StorageDrsConfigSpec();
      spec.setPodConfigSpec(readPodConfigSpec(in));

      // vmConfigSpec[]
      spec.setVmConfigSpec(null);
      // The count is a short; zero or a negative value keeps the VM config array null rather than
      // making it empty.
      short size = readCount(in);
      if (size > 0)
      {
        StorageDrsVmConfigSpec[] ruleSpecs = new StorageDrsVmConfigSpec[size];
        for (int i = 0; i < size; i++)
        {
          StorageDrsVmConfigSpec ruleSpec = null;
          // An absent marker leaves a null element at this index, so array positions match the
          // order in which the elements were written.
          if (readNonNull(in))
          {
            ruleSpec = new StorageDrsVmConfigSpec();
            StorageDrsVmConfigInfo info = null;
            if (readNonNull(in))
            {
              info = new StorageDrsVmConfigInfo();
              info.setVm(readReference(in));
              info.setEnabled(readNullableBoolean(in, null));
              info.setBehavior(readString(in, null));
              info.setIntraVmAffinity(readNullableBoolean(in, null));
              info.setIntraVmAntiAffinity(readVirtualDiskAntiAffinityRule(in));
            }
            ruleSpec.setInfo(info);
            // The operation and remove key are read only for a present spec, just as writeTo
            // writes them only inside its non-null branch.
            readArrayUpdateSpec(in, ruleSpec);
          }
          ruleSpecs[i] = ruleSpec;
        }
        spec.setVmConfigSpec(ruleSpecs);
      }
    }
    // if (readNonNull(in))
    _configSpec = spec;
  }

  /**
   * Copies the pod info into a spec. The space and IO balance configs and each rule info are
   * shared by reference, not copied.
   */
  private static StorageDrsPodConfigSpec toPodConfigSpec(StorageDrsPodConfigInfo podInfo)
  {
    if (podInfo == null)
    {
      return null;
    }

    StorageDrsPodConfigSpec spec = new StorageDrsPodConfigSpec();
    spec.setDefaultIntraVmAffinity(podInfo.getDefaultIntraVmAffinity());
    spec.setDefaultVmBehavior(podInfo.getDefaultVmBehavior());
    spec.setEnabled(podInfo.isEnabled());
    spec.setIoLoadBalanceConfig(podInfo.getIoLoadBalanceConfig());
    spec.setIoLoadBalanceEnabled(podInfo.isIoLoadBalanceEnabled());
    spec.setLoadBalanceInterval(podInfo.getLoadBalanceInterval());

    // option[] is wrapped into option specs with an "add" operation
    StorageDrsOptionSpec[] options = null;
    OptionValue[] optionValues = podInfo.getOption();
    // Null and empty option arrays both leave the spec's option array null.
    if (optionValues != null && optionValues.length > 0)
    {
      options = new StorageDrsOptionSpec[optionValues.length];
      for (int i = 0; i < optionValues.length; i++)
      {
        options[i] = new StorageDrsOptionSpec();
        // Each option is marked with the add operation; rules and VM configs get no operation.
        options[i].setOperation(ArrayUpdateOperation.add);
        options[i].setOption(optionValues[i]);
      }
    }
    spec.setOption(options);

    // rule[] is wrapped into rule specs without array operations
    ClusterRuleSpec[] ruleSpecs = null;
    ClusterRuleInfo[] ruleInfos = podInfo.getRule();
    // Null and empty rule arrays both leave the spec's rule array null.
    if (ruleInfos != null && ruleInfos.length > 0)
    {
      ruleSpecs = new ClusterRuleSpec[ruleInfos.length];
      for (int i = 0; i < ruleInfos.length; i++)
      {
        ruleSpecs[i] = new ClusterRuleSpec();
        ruleSpecs[i].setInfo(ruleInfos[i]);
      }
    }
    spec.setRule(ruleSpecs);

    spec.setSpaceLoadBalanceConfig(podInfo.getSpaceLoadBalanceConfig());

    return spec;
  }

  /**
   * Reads the pod block in the order writeTo wrote it. Any Throwable is passed through rethrow, so
   * checked and unchecked exceptions alike leave unchanged without a throws clause.
   */
  private StorageDrsPodConfigSpec readPodConfigSpec(DataInput in)
  {
    try
    {
      final StorageDrsPodConfigSpec spec;
      if (!readNonNull(in))
      {
        spec = null;

      } else
      {
        spec = new StorageDrsPodConfigSpec();
        spec.setEnabled(readNullableBoolean(in, null));
        spec.setIoLoadBalanceEnabled(readNullableBoolean(in, null));
        spec.setDefaultVmBehavior(readString(in, null));
        spec.setLoadBalanceInterval(readNullableInt(in, null));
        spec.setDefaultIntraVmAffinity(readNullableBoolean(in, null));

        // spaceLoadBalanceConfig
        StorageDrsSpaceLoadBalanceConfig spaceLoadBalanceConfig = null;
        if (readNonNull(in))
        {
          spaceLoadBalanceConfig = new StorageDrsSpaceLoadBalanceConfig();
          spaceLoadBalanceConfig.setSpaceUtilizationThreshold(readNullableInt(in, null));
          spaceLoadBalanceConfig.setMinSpaceUtilizationDifference(readNullableInt(in, null));
        }
        spec.setSpaceLoadBalanceConfig(spaceLoadBalanceConfig);

        // ioLoadBalanceConfig
        StorageDrsIoLoadBalanceConfig ioLoadBalanceConfig = null;
        if (readNonNull(in))
        {
          ioLoadBalanceConfig = new StorageDrsIoLoadBalanceConfig();
          ioLoadBalanceConfig.setIoLatencyThreshold(readNullableInt(in, null));
          ioLoadBalanceConfig.setIoLoadImbalanceThreshold(readNullableInt(in, null));
        }
        spec.setIoLoadBalanceConfig(ioLoadBalanceConfig);

        // rule[]
        spec.setRule(null);
        // A count of zero or less keeps the rule array null.
        short size = readCount(in);
        if (size > 0)
        {
          ClusterRuleSpec[] ruleSpecs = new ClusterRuleSpec[size];
          for (int i = 0; i < size; i++)
          {
            ClusterRuleSpec ruleSpec = null;
            if (readNonNull(in))
            {
              ruleSpec = new ClusterRuleSpec();

              // DrsRuleType => ClusterRuleInfo
              ClusterRuleInfo info = null;
              // The tag read here decides which rule body follows; each branch must consume
              // exactly the values its matching writeTo branch wrote.
              DrsRuleType ruleType = DrsRuleType.fromOrdinal(readIndex(in));
              // The Null tag has no body, so info stays null and the spec keeps a null info.
              if (ruleType == DrsRuleType.Null)
              {
                // no rule
              } else if (ruleType == DrsRuleType.ClusterAffinity)
              {
                info = readClusterAffinityRule(in);

              } else if (ruleType == DrsRuleType.ClusterAntiAffinity)
              {
                info = readClusterAntiAffinityRule(in);

              } else if (ruleType == DrsRuleType.ClusterVmHost)
              {
                // ClusterVmHostRuleInfo
                if (readNonNull(in))
                {
                  final ClusterVmHostRuleInfo rule = new ClusterVmHostRuleInfo();
                  rule.setVmGroupName(readString(in, null));
                  rule.setAffineHostGroupName(readString(in, null));
                  rule.setAntiAffineHostGroupName(readString(in, null));
                  // ClusterRuleInfo
                  readClusterRuleInfo(in, rule);
                  info = rule;
                }

              } else if (ruleType == DrsRuleType.VirtualDiskAntiAffinity)
              {
                info = readVirtualDiskAntiAffinityRule(in);

              } else if (ruleType == DrsRuleType.Base)
              {
                // The Base tag rebuilds a plain ClusterRuleInfo that holds only the common fields.
                info = new ClusterRuleInfo();
                readClusterRuleInfo(in, info);

              } else
              {
                // Any other tag stops the whole read with VmException, and the message names the
                // rule type that was read.
                throw new VmException("[" + getClass() + ".deserialize]"
                  + " Unknown StorageDrsConfigInfoType="
                  + ruleType.toString());
              }
              ruleSpec.setInfo(info);

              // Read for every present rule spec, whatever its tag, because writeTo writes the
              // operation and remove key in every case.
              readArrayUpdateSpec(in, ruleSpec);
            }
            // if (readNonNull(in))
            ruleSpecs[i] = ruleSpec;
          }
          spec.setRule(ruleSpecs);
        }

        // option[]
        spec.setOption(null);
        // The rule count variable is reused for the option count; zero or less keeps the option
        // array null.
        size = readCount(in);
        if (size > 0)
        {
          StorageDrsOptionSpec[] optionSpecs = new StorageDrsOptionSpec[size];
          for (int i = 0; i < size; i++)
          {
            StorageDrsOptionSpec optionSpec = null;
            if (readNonNull(in))
            {
              optionSpec = new StorageDrsOptionSpec();
              OptionValue ruleInfo = null;
              if (readNonNull(in))
              {
                ruleInfo = new OptionValue();
                // The value is read before the key, mirroring writeTo.
                ruleInfo.setValue(readObject(in, null));
                ruleInfo.setKey(readString(in, null));
              }
              optionSpec.setOption(ruleInfo);
              readArrayUpdateSpec(in, optionSpec);
            }
            optionSpecs[i] = optionSpec;
          }
          spec.setOption(optionSpecs);
        }
      }

      return spec;
    } catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * A null spec writes nothing. All three callers pass non-null specs, so the reader always finds
   * an operation and a remove key.
   */
  private void writeArrayUpdateSpec(DataOutput out,
    ArrayUpdateSpec spec)
  {
    if (spec == null)
    {
      return;
    }

    writeEnum(out, spec.getOperation());
    writeObject(out, spec.getRemoveKey());
  }

  private void readArrayUpdateSpec(DataInput in,
    ArrayUpdateSpec spec)
  {
    if (spec == null)
    {
      return;
    }

    final short index = readIndex(in);
    // A negative index gives a null operation; any other index is used directly as a position in
    // arrayUpdateOperations.
    spec.setOperation(index < 0 ? null : arrayUpdateOperations[index]);
    spec.setRemoveKey(readObject(in, null));
  }

  /**
   * Writes a presence marker, the disk id count, each id, then the common rule fields.
   */
  private void writeVirtualDiskAntiAffinityRule(DataOutput out,
    VirtualDiskAntiAffinityRuleSpec spec)
  {
    if (!writeNonNull(out, spec))
    {
      return;
    }
    // write diskId
    int[] diskId = spec.getDiskId();
    if (diskId == null)
    {
      writeCount(out, 0);

    } else
    {
      writeCount(out, diskId.length);
      for (int id : diskId)
      {
        writeInt(out, id);
      }
    }
    // ClusterRuleInfo
    writeClusterRuleInfo(out, spec);
  }

  private VirtualDiskAntiAffinityRuleSpec readVirtualDiskAntiAffinityRule(
    DataInput in)
  {
    if (!readNonNull(in))
    {
      return null;
    }
    // Reads the disk ids and the common rule fields in the order writeVirtualDiskAntiAffinityRule
    // wrote them.
    final VirtualDiskAntiAffinityRuleSpec spec = new VirtualDiskAntiAffinityRuleSpec();
    // diskId
    spec.setDiskId(null);
    // A count of zero or less leaves diskId null, so an empty id array reads back as null.
    short size = readCount(in);
    if (size > 0)
    {
      int[] diskId = new int[size];
      for (int i = 0; i < size; i++)
      {
        diskId[i] = readInt(in, 0);
      }
      spec.setDiskId(diskId);
    }
    // ClusterRuleInfo
    readClusterRuleInfo(in, spec);
    return spec;
  }

  /**
   * Writes six values in a fixed order. Every caller passes a non-null info, so
   * readClusterRuleInfo can read all six without a marker.
   */
  private void writeClusterRuleInfo(DataOutput out, ClusterRuleInfo ruleInfo)
  {
    if (ruleInfo == null)
    {
      return;
    }
    writeNullableBoolean(out, ruleInfo.getEnabled());
    writeNullableBoolean(out, ruleInfo.getMandatory());
    writeNullableBoolean(out, ruleInfo.getUserCreated());
    writeNullableBoolean(out, ruleInfo.getInCompliance());
    writeString(out, ruleInfo.getName());
    writeEnum(out, ruleInfo.getStatus());
  }

  private void readClusterRuleInfo(DataInput in, ClusterRuleInfo ruleInfo)
  {
    if (ruleInfo == null)
    {
      return;
    }
    ruleInfo.setEnabled(readNullableBoolean(in, null));
    ruleInfo.setMandatory(readNullableBoolean(in, null));
    ruleInfo.setUserCreated(readNullableBoolean(in, null));
    ruleInfo.setInCompliance(readNullableBoolean(in, null));
    ruleInfo.setName(readString(in, null));
    final short index = readIndex(in);
    // A negative index gives a null status; any other index selects an entry in
    // managedEntityStatuses.
    ruleInfo.setStatus(index < 0 ? null : managedEntityStatuses[index]);
  }

  private ClusterAffinityRuleSpec readClusterAffinityRule(DataInput in)
  {
    if (!readNonNull(in))
    {
      return null;
    }
    final ClusterAffinityRuleSpec spec = new ClusterAffinityRuleSpec();
    spec.setVm(null);
    // A count of zero or less leaves vm null; otherwise the array is allocated and then filled in
    // place, one reference per slot.
    short size = readCount(in);
    if (size > 0)
    {
      spec.setVm(new ManagedObjectReference[size]);
      for (int i = 0; i < size; i++)
      {
        spec.getVm()[i] = readReference(in);
      }
    }
    // The common rule fields follow the VM references, as writeTo wrote them.
    readClusterRuleInfo(in, spec);
    return spec;
  }

  private ClusterAntiAffinityRuleSpec readClusterAntiAffinityRule(
    DataInput in)
  {
    if (!readNonNull(in))
    {
      return null;
    }
    // Same layout as readClusterAffinityRule, producing the anti-affinity subclass.
    final ClusterAntiAffinityRuleSpec spec = new ClusterAntiAffinityRuleSpec();
    spec.setVm(null);
    short size = readCount(in);
    if (size > 0)
    {
      spec.setVm(new ManagedObjectReference[size]);
      for (int i = 0; i < size; i++)
      {
        spec.getVm()[i] = readReference(in);
      }
    }
    readClusterRuleInfo(in, spec);
    return spec;
  }

  // rethrows any throwable, including checked ones, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
    throws T
  {
    // The cast to T is unchecked and erased at runtime, so t is thrown as is. The RuntimeException
    // return type lets callers write throw rethrow(t), which the compiler treats as a statement
    // that always throws.
    throw (T) t;
  }

}
