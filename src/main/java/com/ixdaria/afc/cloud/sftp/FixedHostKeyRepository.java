/*
 * JSch host-key repository that accepts a server only if its key matches one key supplied as
 * encoded text. check records the key the server presented, then compares it with the decoded text
 * and answers OK, NOT_INCLUDED or CHANGED. It answers OK for any key when the text is the
 * trust-all marker. Because add and remove do nothing, the configured key never changes.
 * getKeyString and getHostKey expose the last key seen by check, so they are meaningful only after
 * a connection attempt.
 */
package com.ixdaria.afc.cloud.sftp;

import com.alrero.backup.LineCommandUtil;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.UserInfo;

import java.util.Arrays;

public final class FixedHostKeyRepository implements HostKeyRepository
{
    private String hostName;
    private String keyText;
    private byte[] keyBytes;

    public FixedHostKeyRepository(String hostName, String keyText)
    {
        this.hostName = hostName;
        this.keyText = keyText;
    }

    public final int check(String host, byte[] key)
    {
        // Recorded before any decision, so even a rejected key can be read back through
        // getKeyString; the host argument is ignored.
        this.keyBytes = key;

        // comparison with the trust-all marker string
        if ( "TRUST_ALL_HOST_KEY".equals( keyText ) )
            return HostKeyRepository.OK;

        // No configured key means the server key is reported as unknown rather than changed.
        if ( keyText == null || "".equals( keyText ) )
            return HostKeyRepository.NOT_INCLUDED;

        if ( !Arrays.equals( key, LineCommandUtil.decode( keyText ) ) )
            return HostKeyRepository.CHANGED;

        return HostKeyRepository.OK;
    }

    public final String getKeyString()
    {
        return ( LineCommandUtil.encode( keyBytes ) );
    }

    public final void add(HostKey hostkey, UserInfo ui)
    {
    }

    public final void remove(String host, String type)
    {
    }

    public final void remove(String host, String type, byte[] key)
    {
    }

    public final String getKnownHostsRepositoryID()
    {
        return ( null );
    }

    public final HostKey[] getHostKey()
    {
        try
        {
            // Built from the key recorded by check, not from the configured text.
            return ( new HostKey[]{ new HostKey( hostName, keyBytes ) } );
        }
        catch ( JSchException e )
        {
            throw new RuntimeException( e );
        }
    }

    public final HostKey[] getHostKey(String h, String t)
    {
        return ( getHostKey() );
    }

    public static String getFingerprint(JSch jsch, String hostName, String hostkey)
    {
        // Decodes the stored key text and lets JSch compute its fingerprint; key bytes JSch cannot
        // parse surface as a RuntimeException.
        return ( computeFingerprint( jsch, hostName, LineCommandUtil.decode( hostkey ) ) );
    }

    private static String computeFingerprint(JSch jsch, String hostName, byte[] hostkey)
    {
        try
        {
            return ( new HostKey( hostName, hostkey ).getFingerPrint( jsch ) );
        }
        catch ( JSchException e )
        {
            throw new RuntimeException( e );
        }
    }

}
