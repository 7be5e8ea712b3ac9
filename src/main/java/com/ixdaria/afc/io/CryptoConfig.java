/*
 * Holds one backup's cipher, mode, padding, key, key size, compression and checksum settings, and
 * turns them into ciphers and stream wrappers. The settings round-trip through a single long
 * written as a decimal string: getConfigString packs them into bit fields and setConfigString
 * reads them back, but the key string is not part of it and must be set separately. createCipher
 * derives its key from the key string, the two iv bytes, the salt and the key size, so a reader
 * needs the same four values as the writer. openInputStream and wrapInputStream pick a wrapper
 * chain by checking checksumming first, then encryption, then compression.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockCipher;
import com.alrero.backup.CipherException;
import com.alrero.backup.CipherParams;
import com.alrero.backup.CryptoCipher;
import com.alrero.backup.CryptoException;
import com.alrero.backup.CryptoProvider;
import com.alrero.backup.DecryptingInputStream;
import com.alrero.backup.Digest256;
import com.alrero.backup.Digest512;
import com.alrero.backup.KeyParams;
import com.alrero.backup.Md5Digest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Random;

public final class CryptoConfig
{
    private String key = "";
    private String cipherName = "";
    private String mode = "";
    private String padding = "";
    /**
     * Placeholder only; every constructor replaces it with two fresh random bytes, and
     * setConfigString overwrites both bytes from bits 16 to 31.
     */
    private byte[] iv = {0,0};
    /**
     * Used by deriveKey as the number of times the key-and-iv buffer is fed into the digest; zero
     * makes it return a plain MD5 of the key instead.
     */
    private int salt = 0;
    /**
     * Selects the digest: 128 picks MD5, and 256 and 512 pick the matching wider digests; any
     * other value falls back to the 128 behaviour in deriveKey and in the CBC branch of
     * createCipher.
     */
    private int keySize = 128;
    private boolean checksummed = false;
    private String compression = "GzipDefaultCompression";
    /**
     * Set only by setDataVerified; clone does not copy it and equals does not compare it.
     */
    private boolean dataVerifiedSet = false;
    /**
     * Shared by every instance; here it only supplies the random iv bytes in the constructor.
     */
    private static Random random = new SecureRandom();
    static {
        // Runs once when the class loads, so the provider is registered before any
        // CryptoCipher.getInstance call made from this class.
        Security.addProvider(new CryptoProvider());
    }

    public CryptoConfig() {
        // An empty cipher name makes isNoEncryption true, so a default config produces no ciphers.
        this("","","ECB","PKCS7Padding");
    }

    private CryptoConfig(String _key, String _cipherName, String _mode, String _padding)
    {
        this(_key, _cipherName, _mode, _padding, 128);
    }

    public CryptoConfig(String _key, String _cipherName, String _mode, String _padding, int _keySize)
    {
        this(_key, _cipherName, _mode, _padding, _keySize, false);
    }

    private CryptoConfig(String _key, String _cipherName, String _mode, String _padding, int _keySize, boolean _shortKey)
    {
       this(_key,_keySize,_cipherName, _mode, _padding,"GzipDefaultCompression",false);
    }

    /**
     * The argument order differs from the public constructor, with key size second. Every other
     * constructor ends here, so each instance gets its own random iv and salt; the salt is 16 plus
     * the low four bits of the clock, so it lies in 16..31, e.g. a time ending in hex 7 gives 23.
     */
    private CryptoConfig(String _key, int _keySize, String _cipherName, String _mode, String _padding, String _compression, boolean _checksummed) {
        key = _key;
        keySize = _keySize;
        cipherName = _cipherName;
        mode = _mode;
        padding = _padding;
        compression = _compression;
        checksummed = _checksummed;
        iv = new byte[2];
        random.nextBytes(iv);
        salt = 16 + (int)(System.currentTimeMillis() & 0xF);
    }

    public final String getKey() {
        return key;
    }

    public final void setKey(String _key) {
        key = _key;
    }

    public final String getCipherName() {
        return cipherName;
    }

    public final void setCipherName(String _cipherName) {
        cipherName = _cipherName;
    }

    public final String getMode() {
        return mode;
    }

    public final String getKeySizeString() {
        return Integer.toString(keySize);
    }

    public final int getKeySize() {
        return keySize;
    }

    /**
     * Each of these three helpers runs one digest pass over the whole array and returns the
     * output; hash128 uses a fixed 16-byte buffer, the others size the buffer from the digest.
     */
    private static byte[] hash512(byte[] rawKey) {
        Digest512 d = new Digest512();
        byte[] ckey = new byte[d.getDigestSize()];
        d.update(rawKey,0,rawKey.length);
        d.doFinal(ckey,0);
        return ckey;
    }

    private static byte[] hash256(byte[] rawKey) {
        Digest256 d = new Digest256();
        byte[] dstKey = new byte[d.getDigestSize()];
        d.update(rawKey,0,rawKey.length);
        d.doFinal(dstKey,0);
        return dstKey;
    }

    private static byte[] hash128(byte[] rawKey) {
        Md5Digest m = new Md5Digest();
        byte[] cbcKey = new byte[16];
        m.update(rawKey,0,rawKey.length);
        m.doFinal(cbcKey,0);
        return cbcKey;
    }

    // Hashes the key followed by the salt bytes, numc times, with a digest matching the key size
    private byte[] deriveKey(String key, byte[] ivals, int numc, int ks) {
        BlockCipher dg = new Md5Digest();
        if(ks == 128) {
            dg = new Md5Digest();
        } else if(ks == 256) {
            dg = new Digest256();
        } else if(ks == 512) {
            dg = new Digest512();
        }

        // The UTF-8 bytes replace the platform-default bytes; the default-charset result is kept
        // only if UTF8 is reported as unsupported.
        byte[] guidkey = key.getBytes();
        try {
            guidkey = key.getBytes("UTF8");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // With a zero count the iv bytes and ks are ignored and the result is the 16-byte MD5 of
        // the key.
        if(numc == 0) {
            return hash128(guidkey);
        }

        // Builds the key bytes followed by the iv bytes; e.g. key "ab" and iv {7, 9} give the four
        // bytes 'a', 'b', 7, 9.
        byte[] ivkey = new byte[ivals.length + guidkey.length];
        System.arraycopy(guidkey,0,ivkey,0,guidkey.length);
        System.arraycopy(ivals,0,ivkey,guidkey.length,ivals.length);

        // The same buffer is fed numc times into one running digest, which is finalised once; with
        // numc 3 the digest covers ab79ab79ab79, not a hash of a hash.
        for(int i = 0; i < numc; i++) {
            dg.update(ivkey,0,ivkey.length);
        }
        byte[] dstKey = new byte[dg.getDigestSize()];
        dg.doFinal(dstKey,0);
        return dstKey;
    }

    public final CryptoCipher createEncryptor(String ekey, long sa)
    {
        if(isNoEncryption()) {
            return null;
        }

        // The key string is hashed with the 256 digest whatever keySize is, and with the platform
        // default charset rather than UTF-8 as in deriveKey.
        byte[] eKey = hash256(ekey.getBytes());

        KeyParams p = new KeyParams(eKey,cipherName);
        CryptoCipher b = CryptoCipher.getInstance(cipherName+"/"+mode+"/"+padding);

        // Traced: the first pass of j copies the eight bytes of sa into indexes 0 to 7, the second
        // copies them into 1 to 8, so indexes 0 and 1 both hold the first byte of sa and indexes 9
        // to 15 stay zero.
        byte[] iv = new byte[16];
        byte[] i = NumberUtil.longToBytes(sa);

        for(int j = 0; j < 2; j++) {
            for(int k = 0; k < 8; k++) {
                iv[j+k] = i[k];
            }
        }
        // createDecryptor must receive the same key string and sa to rebuild this key and IV.
        b.init(1, p, new CipherParams(iv,0,b.getBlockSize()));
        return b;
    }

    // opmode: 1 = encrypt, 2 = decrypt
    private CryptoCipher createCipher(int opmode) throws IOException {
        if(isNoEncryption()) {
            return null;
        }

        // The salt is the repeat count and the two iv bytes are appended to the key, so changing
        // either after data is written makes the derived key differ.
        byte[] bKey = deriveKey(key,iv,salt,keySize);;
        KeyParams p = new KeyParams(bKey, cipherName);
        CryptoCipher b = null;
        String sCipher = cipherName+"/"+mode+"/"+padding;

        try {
            b = CryptoCipher.getInstance(sCipher);

            // In CBC mode the IV is not stored; it is recomputed from the derived key by a further
            // hash chosen by keySize, so the same config always yields the same IV. Other modes
            // are initialised without one.
            if("CBC".equals(mode)) {
                byte[] cbcKey = bKey;
                if(keySize == 128) {
                    cbcKey = hash128(cbcKey);
                } else if(keySize == 256) {
                    cbcKey = hash256(cbcKey);
                } else if(keySize == 512) {
                    cbcKey = hash512(cbcKey);
                } else {
                    cbcKey = hash128(cbcKey);
                }

                b.init(opmode, p, new CipherParams(cbcKey,0,b.getBlockSize()));
            } else {
                b.init(opmode, p);
            }
        } catch (NoSuchAlgorithmException x) {
            // Each checked failure is wrapped in an IOException with the original as its cause, so
            // callers handle a single exception type.
            IOException e = new IOException("[Crypto.getCipher] Failed to obtain Cipher, "
             + "sCipher=" + ", provider=BC");
            e.initCause(x);
            throw e;
        } catch (NoSuchProviderException x) {
            IOException e = new IOException("[Crypto.getCipher] Failed to obtain Cipher, "
             + "sCipher=" + ", provider=BC");
            e.initCause(x);
            throw e;
        } catch (CryptoException x) {
            IOException e = new IOException("[Crypto.getCipher] Failed to obtain Cipher, "
             + "sCipher=" + ", provider=BC");
            e.initCause(x);
            throw e;
        } catch (InvalidKeyException x) {
            IOException e = new IOException("[Crypto.getCipher] Failed to obtain Cipher, "
             + "sCipher=" + ", provider=BC");
            e.initCause(x);
            throw e;
        } catch (CipherException x) {
            IOException e = new IOException("[Crypto.getCipher] Failed to obtain Cipher, "
             + "sCipher=" + ", provider=BC");
            e.initCause(x);
            throw e;
        }
        return b;
    }

    public final CryptoCipher createDecryptor(String dkey, long sa)
    {
        if(isNoEncryption()) {
            return null;
        }

        byte[] dkeybytes = hash256(dkey.getBytes());

        KeyParams p = new KeyParams(dkeybytes,cipherName);
        CryptoCipher b = CryptoCipher.getInstance(cipherName+"/"+mode+"/"+padding);

        byte[] iv = new byte[16];
        byte[] i = NumberUtil.longToBytes(sa);

        for(int j = 0; j < 2; j++) {
            for(int k = 0; k < 8; k++) {
                iv[j+k] = i[k];
            }
        }
        // The key and IV are built exactly as in createEncryptor, so only the opmode differs.
        b.init(2, p, new CipherParams(iv,0,b.getBlockSize()));
        return b;
    }

    // Reads the settings from a value of packed bit flags
    public final void setConfigString(String sNewCrypto) {
        // Throws NumberFormatException for text that is not a decimal long. Each group below
        // changes its field only when one of its bits is set; when none is set the current value
        // stays.
        long config = Long.parseLong(sNewCrypto);

        // When several cipher bits are set, the first match in this order wins; 0x1 alone clears
        // the cipher name, turning encryption off.
        if((config & 0x2L) != 0) {
            cipherName = "Twofish";
        } else if((config & 0x4L) != 0) {
            cipherName = "Blowfish";
        } else if((config & 0x8L) != 0) {
            cipherName = "DESede";
        } else if((config & 0x10L) != 0) {
            cipherName = "AES";
        } else if((config & 0x20L) != 0) {
            cipherName = "IDEA";
        } else if((config & 0x1L) != 0) {
            cipherName = "";
        }

        if((config & 0x100L) != 0) {
            mode = "ECB";
        } else if((config & 0x200L) != 0) {
            mode = "CBC";
        }

        if((config & 0x1000L) != 0) {
            padding = "NoPadding";
        } else if((config & 0x2000L) != 0) {
            padding = "PKCS7Padding";
        }

        // Bits 16 to 23 become iv[0] and bits 24 to 31 become iv[1]; e.g. 0x02010000 gives iv {1,
        // 2}.
        long l = (config & 0xFFFF0000L);
        iv[0] = (byte)((l >>> 16) & 0xFF);
        iv[1] = (byte)((l >>> 24) & 0xFF);
        // The salt takes the twelve bits from 32 to 43, so values 0 to 4095 read back intact.
        salt = (int)((config & 0xFFF00000000L) >>> 32);

        if((config & 0x100000000000L) != 0) {
            keySize = 128;
        } else if((config & 0x200000000000L) != 0) {
            keySize = 256;
        } else if((config & 0x400000000000L) != 0) {
            keySize = 512;
        }

        // This bit can only turn checksumming on; a config string never turns it off.
        if((config & 0x1000000000000L) != 0) {
            checksummed = true;
        }

        if((config & 0x4000000000000L) != 0) {
            compression = "GzipDefaultCompression";
        } else if((config & 0x8000000000000L) != 0)  {
            compression = "GzipBestSpeedCompression";
        } else if((config & 0x2000000000000L) != 0) {
            compression = "";
        }
    }

    // Packs the settings into a value of bit flags
    public final String getConfigString() {
        // Each field is added as its own bit group matching setConfigString. A name not listed
        // adds nothing, so reading the result back keeps whatever the target config already holds.
        long res = 0;

        if("Twofish".equals(cipherName)) {
            res += 0x2L;
        } else if("Blowfish".equals(cipherName)) {
            res += 0x4L;
        } else if("DESede".equals(cipherName)) {
            res += 0x8L;
        } else if("AES".equals(cipherName)) {
            res += 0x10L;
        } else if("IDEA".equals(cipherName)) {
            res += 0x20L;
        } else if("".equals(cipherName)) {
            res += 0x1L;
        }

        if("ECB".equals(mode)) {
            res += 0x100L;
        } else if("CBC".equals(mode)) {
            res += 0x200L;
        }

        if("NoPadding".equals(padding)) {
            res += 0x1000L;
        } else if("PKCS7Padding".equals(padding)) {
            res += 0x2000L;
        }

        // Bytes are signed, so negative values are shifted up by 256 before packing; e.g. iv[0] =
        // -1 is stored as 255 in bits 16 to 23.
        if(iv[0] < 0) {
            res += ((long)(iv[0]+256) << 16);
        } else {
            res += ((long)iv[0] << 16);
        }

        if(iv[1] < 0) {
            res += ((long)(iv[1]+256) << 24);
        } else {
            res += ((long)iv[1] << 24);
        }

        // The constructor's salt range of 16..31 fits well inside the twelve bits setConfigString
        // reads back.
        res += ((long)salt << 32);

        if(keySize == 128) {
            res += 0x100000000000L;
        } else if(keySize == 256) {
            res += 0x200000000000L;
        } else if(keySize == 512) {
            res += 0x400000000000L;
        }

        if(checksummed) {
            res += 0x1000000000000L;
        }

        if("GzipDefaultCompression".equals(compression)) {
            res += 0x4000000000000L;
        } else if("GzipBestSpeedCompression".equals(compression)) {
            res += 0x8000000000000L;
        } else if("".equals(compression)) {
            res += 0x2000000000000L;
        }

        String ret = Long.toString(res);
        return ret;
    }

    @Override
    public final String toString()
    {
        return "Crypto";
    }

    public final void setChecksummed(boolean bCheckSum)
    {
        checksummed = bCheckSum;
    }

    public final boolean isChecksummed()
    {
        return checksummed;
    }

    public final String getCompression()
    {
        return compression;
    }

    public final void setCompression(String sCompression)
    {
        compression = sCompression;
    }

    public final boolean isNoEncryption()
    {
        return "".equals(cipherName);
    }

    public final boolean isNoCompression()
    {
        return "".equals(compression);
    }

    @Override
    public final Object clone()
    {
        // The default constructor draws a fresh random iv and salt, which are overwritten next;
        // dataVerifiedSet stays false in the copy.
        CryptoConfig that = new CryptoConfig();

        that.key        = key;
        that.keySize    = keySize;
        that.cipherName = cipherName;
        that.mode       = mode;
        that.padding    = padding;
        // The array is copied, so a later setConfigString on the clone does not change this
        // instance's iv bytes.
        that.iv         = (byte[])iv.clone();
        that.salt       = salt;
        that.compression = compression;
        that.checksummed = checksummed;

        return that;
    }

    @Override
    public final boolean equals(Object obj) {
        if((obj == null) || !(obj instanceof CryptoConfig)) {
            return false;
        }
        CryptoConfig that = (CryptoConfig)obj;

        // Every setting is compared, including the key and the random iv and salt, so two configs
        // built separately with the same names usually differ.
        if(StringUtil.isEqual(this.key,that.key) &&
           (this.keySize == that.keySize) &&
           StringUtil.isEqual(this.cipherName,that.cipherName) &&
           StringUtil.isEqual(this.mode,that.mode) &&
           StringUtil.isEqual(this.padding,that.padding) &&
           Arrays.equals(this.iv,that.iv) &&
           (this.salt == that.salt) &&
           StringUtil.isEqual(this.compression,that.compression) &&
           (this.checksummed == that.checksummed)) {
            return true;
        }
        return false;
    }

    /**
     * No cipher, mode or padding, but compression stays the gzip default, so streams from this
     * config are still treated as compressed.
     */
    public static CryptoConfig empty() {
        return new CryptoConfig("","","","");
    }

    public final CheckedReader openInputStream(InputStream stream, long totalLen)
     throws IOException, InterruptedException
    {
        // Checksumming takes precedence: the reader gets the whole config and no cipher is built
        // here.
        if(checksummed) {
            return new ChecksumRafReader(
                stream,
                this,
                totalLen);
        }

        if(!isNoEncryption()) {

            // The compression name is handed to the verifying stream rather than wrapped here; the
            // cipher is created with opmode 1.
            return new VerifyingInputStream(
                stream,
                createCipher(1),
                totalLen,
                getCompression()
                );
        }

        if(!isNoCompression()) {

            return new CheckedCompressionInputStream(
                stream,
                totalLen,
                getCompression()
                );
        }

        // Neither checksummed, encrypted nor compressed
        return new ChecksumInputStream(
            stream,
            totalLen
            );
    }

    public final InputStream wrapInputStream(InputStream stream, int bsize)
     throws IOException, InterruptedException
    {
        // Adds a 64 KiB buffer unless the stream already is one of the two buffered types.
        if(!(stream instanceof BufferedInputStream) &&
           !(stream instanceof AlignedBufferedInputStream)) {
            stream = new BufferedInputStream(stream,65536);
        }

        if(this.checksummed) {
            return new EncryptedRafDecryptInputStream(stream, this);
        }

        // The gzip layer wraps the decrypting layer, so it reads bytes that are already decrypted.
        if(!isNoEncryption()) {
            DecryptingInputStream dcs = new DecryptingInputStream(stream,createCipher(2));
            stream = dcs;
        }

        if(!isNoCompression()) {
            return new TolerantGzipInputStream(stream);
        }

        return stream;
    }

    // Other names callers use for the members above

    public final void setCompressType(String sCompression)
    {
        setCompression(sCompression);
    }

    public final void setEncryptAlgorithm(String sCipherName)
    {
        setCipherName(sCipherName);
    }

    public final String getAlgorithm()
    {
        return getCipherName();
    }

    public final String getKeySizeText()
    {
        return getKeySizeString();
    }

    public final void applyFlags(String sFlags)
    {
        setConfigString(sFlags);
    }

    public final String toFlags()
    {
        return getConfigString();
    }

    /**
     * The name is the packed flag string, which leaves out the key, so configs differing only in
     * key share a name.
     */
    public final String getName()
    {
        return getConfigString();
    }

    public final boolean getChecksummed()
    {
        return isChecksummed();
    }

    public final boolean isDataVerified()
    {
        return isChecksummed();
    }

    public final void setDataVerified(boolean bVerified)
    {
        setChecksummed(bVerified);
        // Records that the checksum flag was set explicitly, which isInitialized reports.
        dataVerifiedSet = true;
    }

    /**
     * True once setDataVerified has been called.
     */
    public final boolean isInitialized()
    {
        return dataVerifiedSet;
    }

    public final CheckedReader createInputStream(InputStream stream, long totalLen)
     throws IOException, InterruptedException
    {
        return openInputStream(stream, totalLen);
    }
}
