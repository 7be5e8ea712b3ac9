/*
 * Presents a tar restore set as a cloud file set. It copies the tar set's options, file set, local
 * file and name, and passes output stream requests to the tar set, so restored data goes into the
 * tar output.
 */
package com.ixdaria.obc.core.rset.file;

import java.io.IOException;
import java.io.OutputStream;

public final class CloudFileSetOutput extends CloudFileSet implements RestoreFileConstants
{
    private TarRestoreFileSet source;
    
    public CloudFileSetOutput(TarRestoreFileSet source)
    {
        super(source.option, source.fileSet, source.localFile, source.name);
        this.source = source;
    }

    public final OutputStream openOutputStream() throws IOException
    {
        return source.openOutputStream();
    }
}
