package com.ixdaria.obc.core.rset.file;

import com.alrero.backup.VMHostVCenter;
import com.alrero.backup.VmLocationItem;
import com.vmware.vim25.mo.ManagedEntity;

/**
 * Holds a name and a set of locators used to find managed entities on a VMware host or vCenter.
 */
public final class VirtualEntitySet
  extends RestoreLocation {

  /** Name of the entity. */
  private String entityName = null;

  /** Root locator. */
  private VmLocationItem rootLocator = null;

  /** Host locator. */
  private VmLocationItem hostLocator = null;

  /** Network locator. */
  private VmLocationItem networkLocator = null;

  /** Folder locator. */
  private VmLocationItem folderLocator = null;

  /**
   * Defines the name and the set of locators.
   *
   * @param entityName - Name of the entity.
   * @param rootLocator - Root locator.
   * @param hostLocator - Host locator.
   * @param networkLocator - Network locator.
   * @param folderLocator - Folder locator.
   */
  public void setLocators(String entityName, VmLocationItem rootLocator, VmLocationItem hostLocator, VmLocationItem networkLocator, VmLocationItem folderLocator) {
    // Any locator may be null; each find method then returns null.
    this.entityName = entityName;
    this.rootLocator = rootLocator;
    this.hostLocator = hostLocator;
    this.networkLocator = networkLocator;
    this.folderLocator = folderLocator;
  }

  /**
   * Access the name of this entity.
   */
  public String getEntityName() {
    return entityName;
  }

  /**
   * Access the root locator.
   */
  public VmLocationItem getRootLocator() {
    return rootLocator;
  }

  /**
   * Finds the entity of the root locator.
   *
   * @param host Provides the connection used to look up the entity.
   * @return - Found entity, or null if no locator is set.
   */
  public ManagedEntity findRootEntity(VMHostVCenter host) {
    // host is only dereferenced when the locator is set, so null is accepted while no root locator
    // exists.
    return rootLocator != null ? rootLocator.resolveEntity(host.getServiceInstance()) : null;
  }

  /**
   * Access the host locator.
   */
  public VmLocationItem getHostLocator() {
    return hostLocator;
  }

  /**
   * Finds the entity of the host locator.
   *
   * @param host Provides the connection used to look up the entity.
   * @return - Found entity, or null if no locator is set.
   */
  public ManagedEntity findHostEntity(VMHostVCenter host) {
    // host is only dereferenced when the locator is set, so null is accepted while no host locator
    // exists.
    return hostLocator != null ? hostLocator.resolveEntity(host.getServiceInstance()) : null;
  }

  /**
   * Access the network locator.
   */
  public VmLocationItem getNetworkLocator() {
    return networkLocator;
  }

  /**
   * Finds the entity of the network locator.
   *
   * @param host Provides the connection used to look up the entity.
   * @return - Found entity, or null if no locator is set.
   */
  public ManagedEntity findNetworkEntity(VMHostVCenter host) {
    // host is only dereferenced when the locator is set, so null is accepted while no network
    // locator exists.
    return networkLocator != null ? networkLocator.resolveEntity(host.getServiceInstance()) : null;
  }

  /**
   * Access the folder locator.
   */
  public VmLocationItem getFolderLocator() {
    return folderLocator;
  }

  /**
   * Finds the entity of the folder locator.
   *
   * @param host Provides the connection used to look up the entity.
   * @return - Found entity, or null if no locator is set.
   */
  public ManagedEntity findFolderEntity(VMHostVCenter host) {
    // host is only dereferenced when the locator is set, so null is accepted while no folder
    // locator exists.
    return folderLocator != null ? folderLocator.resolveEntity(host.getServiceInstance()) : null;
  }


  /** Local working directory where the files of the set are downloaded before they are uploaded. */
  private String workingPath = null;

  public void setWorkingPath(String workingPath) {
    this.workingPath = workingPath;
  }

  public String getRestorePath() {
    return workingPath;
  }
}
