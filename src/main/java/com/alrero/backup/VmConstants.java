package com.alrero.backup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * VMware settings shared by the host, backup and UI code. Every array is indexed by
 * VMHostType ordinal: ESX, ESXi, ESX v2, ESXi v2, Server 1, Server 2, Workstation,
 * Workstation 8, Player, Fusion, Fusion 5, vCenter, vCenter v2.
 */
public interface VmConstants
{
    boolean debugEnabled   = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.debug"));
    /** Traces the HTTP streams to and from the host. */
    boolean vmDebugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.stream.debug"));
    /** Traces host, guest and disk operations in detail. */
    boolean debugEnabled6  = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.trace"));

    DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String[] hostNames = {
        "VMware ESX", "VMware ESXi", "VMware ESX", "VMware ESXi",
        "VMware Server 1", "VMware Server 2", "VMware Workstation", "VMware Workstation 8",
        "VMware Player", "VMware Fusion", "VMware Fusion 5", "VMware vCenter", "VMware vCenter" };

    /** Product names, as named in licence requests and messages. */
    String[] productNames = hostNames;

    NamePair[] APP_VERSIONS = {
        new NamePair("APPVERSION_ESX", hostNames[0]),
        new NamePair("APPVERSION_ESXI", hostNames[1]),
        new NamePair("APPVERSION_ESX_V2", hostNames[2]),
        new NamePair("APPVERSION_ESXI_V2", hostNames[3]),
        new NamePair("APPVERSION_VMSERVER1", hostNames[4]),
        new NamePair("APPVERSION_VMSERVER2", hostNames[5]),
        new NamePair("APPVERSION_WORKSTATION", hostNames[6]),
        new NamePair("APPVERSION_WORKSTATION8", hostNames[7]),
        new NamePair("APPVERSION_PLAYER", hostNames[8]),
        new NamePair("APPVERSION_FUSION", hostNames[9]),
        new NamePair("APPVERSION_FUSION5", hostNames[10]),
        new NamePair("APPVERSION_VCENTER", hostNames[11]),
        new NamePair("APPVERSION_VCENTER_V2", hostNames[12]) };

    //                          ESX    ESXi   ESX2   ESXi2  Srv1   Srv2   WS     WS8    Player Fusion F5     VC     VC2
    /** Host takes a user name (user field shown, default user filled in). */
    boolean[] isEsxiLike      = { true,  true,  true,  true,  true,  true,  false, true,  false, false, false, true,  true  };
    /** User name field may be edited. */
    boolean[] isServer        = isEsxiLike;
    /** Password field shown. */
    boolean[] supportsResize  = isEsxiLike;
    /** Port field shown. */
    boolean[] supportsClone   = isEsxiLike;
    /** Host may be another computer (no locality check, host field editable). */
    boolean[] supportsDiskInfo = isEsxiLike;
    /** Host is reached over SSH as well (SSH port shown, defaults to 22). */
    boolean[] supportsReboot  = { true,  true,  true,  true,  false, false, false, false, false, false, false, false, false };
    /** Host runs only on this computer. */
    boolean[] supportsCopy    = { false, false, false, false, false, false, true,  false, true,  true,  true,  false, false };
    /** Host may be reached remotely. */
    boolean[] supportsPower   = { true,  true,  true,  true,  true,  true,  false, true,  false, false, false, true,  true  };
    /** Host takes snapshots. */
    boolean[] legacyFlag      = { true,  true,  true,  true,  true,  true,  true,  true,  false, true,  true,  true,  true  };
    /** Kind is kept only for existing backup sets and is not offered for new ones. */
    boolean[] supportsSnapshot = { true, true,  false, false, true,  false, false, false, false, false, false, false, false };
    /** Kind is available at all. */
    boolean[] supportsPowerState = { true, true, true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true  };
    /** Local Windows products, whose backup set runs under a Windows user. */
    boolean[] usesHttps       = { false, false, false, false, true,  false, true,  true,  true,  false, false, false, false };

    String[] defaultUser  = { "root", "root", "root", "root", "", "", "", "", "", "", "", "", "" };
    String[] defaultPorts = { "443", "443", "443", "443", "902", "8333", "0", "443", "0", "0", "0", "443", "443" };

    /** Version checks on connect are made when set. */
    boolean enabledFlag = true;
    /** Per kind: lowest supported version and first unsupported version; null for no limit. */
    String[][] versionRanges = new String[13][];
}
