/*
 * Fetches a backup job's current index from the server. openIndexStream builds a request that asks
 * for a compressed index and sends it through a retrying sender. It returns the response decoded
 * by a gzip reader that sits between two buffered layers.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.io.TolerantGzipInputStream;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.RetryingRequestSender;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * For requesting the current index of a backup job from the remote Backup Server
 * as a compressed stream.
 */

public final class CurrentIndexBlock extends BackupBlock
{
  /**
   * Private, so instances are created only by openIndexStream.
   */
  private CurrentIndexBlock(String backupJob, String clientVer, String owner,
                            int projectId, ProjectInfo info, boolean requestForCompressedCurrentIndexStream)
  {
    super(backupJob, clientVer, owner, projectId, info);
  
    set("COMPRESSED_INDEX", "Y");
  }

  public final String getStubURI()
  {
    return (projectInfo.getConstant().getFilePath() + "GetCurrentIndex." + Edition.obcName) + getServerHost();
  }
  
  public static InputStream openIndexStream(String backupJob, String clientVersion, String owner, int projectId, ProjectInfo info)
    throws IOException
  {
    CurrentIndexBlock request = new CurrentIndexBlock(backupJob, clientVersion, owner, projectId, info, true);
    RetryingRequestSender sender = new RetryingRequestSender(request);

    // The raw response is buffered before it is decompressed, and the decompressed output is
    // buffered again. The caller owns the returned stream and must close it.
    InputStream gin = new BufferedInputStream(sender.sendRequest());
    return new BufferedInputStream(new TolerantGzipInputStream(gin));
  }
}
