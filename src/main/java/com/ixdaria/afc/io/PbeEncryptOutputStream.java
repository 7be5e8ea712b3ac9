/*
 * Encrypts everything written to it. The constructor writes an iv array and then a salt array
 * straight to the raw stream, unencrypted. It builds a cipher from them and the password, and
 * routes every later write, flush and close through a CryptoCipherOutputStream over that same raw
 * stream. PbeDecryptInputStream reads the two arrays back in this order before decrypting. close
 * acts at most once and reports failures as undeclared IOExceptions.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.CryptoUtil;
import com.alrero.backup.CipherParameterException;
import com.alrero.backup.CipherLengthException;
import com.alrero.backup.PaddingUnavailableException;
import com.alrero.backup.CryptoCipher;
import com.alrero.backup.CryptoCipherOutputStream;
import com.alrero.backup.CipherStateException;
import com.alrero.backup.CipherPaddingException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class PbeEncryptOutputStream extends FilterOutputStream
{
	/**
	 * Created only after both header arrays have been written; all write and flush calls go
	 * through it.
	 */
	private CryptoCipherOutputStream cipherOut;
	
	/**
	 * Set in close's finally block, so a later close does nothing, even when the first attempt
	 * failed.
	 */
	private boolean closed;
	
	public PbeEncryptOutputStream(final OutputStream outputStream, String password) 
	{
		super(outputStream);
		this.closed = false;
		try {
		try {
            // A null password is replaced before use, so aesCipher never receives null.
            password = ((password == null) ? "" : password);
            // The iv bytes go out before the salt bytes, the order the decrypting stream reads
            // them in.
            final byte[] iv = CryptoUtil.randomBytes();
            outputStream.write(iv);
            final byte[] salt = CryptoUtil.newIv();
            outputStream.write(salt);
            // The integer is passed as 1 here and as 2 in PbeDecryptInputStream, with the same
            // salt and iv that were just written.
            final CryptoCipher cipher = CryptoUtil.aesCipher(password, salt, iv, 1);
            // Built over the raw stream after the header, so all enciphered output follows the two
            // arrays.
            this.cipherOut = new CryptoCipherOutputStream(outputStream, cipher);
        }
        catch (CipherLengthException tle) {
            final IOException ioe = new IOException("[PBEOutputStream.init] Failed to obtain cipher for this outputstream");
            ioe.initCause(tle);
            throw ioe;
        }
        catch (InvalidKeyException ike) {
            final IOException ioe2 = new IOException("[PBEOutputStream.init] Failed to obtain cipher for this outputstream");
            ioe2.initCause(ike);
            throw ioe2;
        }
        catch (CipherParameterException aspe) {
            final IOException ioe = new IOException("[PBEOutputStream.init] Failed to obtain cipher for this outputstream");
            ioe.initCause(aspe);
            throw ioe;
        }
        catch (CipherStateException ine) {
            final IOException ioe = new IOException("[PBEOutputStream.init] Failed to obtain cipher for this outputstream");
            ioe.initCause(ine);
            throw ioe;
        }
        catch (PaddingUnavailableException nse) {
            final IOException ioe = new IOException("[PBEOutputStream.init] Failed to obtain cipher for this outputstream");
            ioe.initCause(nse);
            throw ioe;
        }
        catch (NoSuchAlgorithmException nsae) {
            final IOException ioe2 = new IOException("[PBEOutputStream.init] Failed to obtain cipher for this outputstream");
            ioe2.initCause(nsae);
            throw ioe2;
        }
        catch (CipherPaddingException bpe) {
            final IOException ioe = new IOException("[PBEOutputStream.init] Failed to obtain cipher for this outputstream");
            ioe.initCause(bpe);
            throw ioe;
        }
        catch (NoSuchProviderException nspe) {
            final IOException ioe2 = new IOException("[PBEOutputStream.init] Failed to obtain cipher for this outputstream");
            ioe2.initCause(nspe);
            throw ioe2;
        }
		}
		catch (IOException e) {
            // The constructor declares no checked exceptions, so any IOException, including one
            // from writing the header, is rethrown undeclared.
            throw sneakyThrow(e);
		}
	}
	
    @Override
    public final void write(final int n) throws IOException {
        this.cipherOut.write(n);
    }
    
    @Override
    public final void write(final byte[] array) throws IOException {
        this.cipherOut.write(array);
    }
    
    @Override
    public final void write(final byte[] array, final int n, final int n2) throws IOException {
        this.cipherOut.write(array, n, n2);
    }
    
    @Override
    public final void flush() throws IOException {
        this.cipherOut.flush();
    }
    
    /**
     * Declares no IOException; failures still reach the caller, rethrown undeclared through
     * sneakyThrow.
     */
    @Override
    public final void close() {
        try {
            if (!this.closed) {
                try {
                    this.cipherOut.close();
                }
                catch (IOException ioe) {
                    // If closing the cipher stream fails, the raw stream is still closed, then the
                    // first failure is rethrown.
                    try {
                        super.out.close();
                    }
                    catch (IOException ioe2) {
                        // A failure while closing the raw stream propagates in place of the first
                        // exception, which is then dropped.
                        throw ioe2;
                    }
                    throw ioe;
                }
                finally {
                    // Runs whether closing succeeded or not, so a second close call never retries.
                    this.closed = true;
                }
            }
        }
        catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }	

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only allows throw sneakyThrow(e) at call sites.
        throw (T) thrown;
    }
}
