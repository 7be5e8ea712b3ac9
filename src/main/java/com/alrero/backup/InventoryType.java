/*
 * Plain list of inventory object kinds with no fields or methods. Blank lines only group related
 * kinds. Declaration order sets each constant's ordinal, so inserting a constant in the middle
 * shifts every later ordinal.
 */
package com.alrero.backup;

public enum InventoryType
{
    DataCenter       ,
    Host             ,
    Cluster          ,
    ResourcePool     ,
    RootResourcePool ,
    VApp             ,
    Vm               ,
    VmTemplate       ,
    VddkVm           ,
    DistributedSwitch   ,
    UplinkPortGroup      ,
    DistributedPortGroup ,
    SwitchNetwork        ,
    DatastoreCluster  ,
    Datastore         ,
    
    VCenterLicensing ,
    VCenterServerSettings ,
    VCenterCustomAttributes ,
    VCenterMessageOfTheDay ,
    VCenterRoles ,
    VCenterScheduledTasks ,
    VCenterHostProfiles ,
    
    VmFloppyDrive    ,
    
    VmHardDisk       ,
    VddkVmHardDisk   ,
    
    GeneralFolder,
    RootFolder       ,
    RootServer      ,
    HostFolder       ,
    VmFolder        ,
    DatastoreFolder  ,
    NetworkFolder    ,
    GeneralVmFolder ,
    SettingsFolder,
    VmHiddenFolder,
    
    File,
    VddkFile,
    ;
}
