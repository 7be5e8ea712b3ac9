/*
 * Back end kinds, and the access-info classes report one of them through name().
 */
package com.ixdaria.afc.cloud;

public enum CloudType
{
	Local, GCS, S3, SFTP, FTP, CTYun, SCP, Dropbox, AWSCompatible, NTT, Azure, GDrive, Pooled, OneDrive, OpenStack, Rackspace, OBS
}
