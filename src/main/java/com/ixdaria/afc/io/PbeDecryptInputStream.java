/*
 * Decrypts a stream that begins with two 16-byte arrays. The constructor reads the first 16 bytes
 * as the iv and the next 16 as the salt. It builds a cipher from these and the password through
 * CryptoUtil.aesCipher, then wraps the rest of the input in a CryptoCipherInputStream. Every read,
 * skip, mark, reset and close is then forwarded to that cipher stream. The read order matches
 * PbeEncryptOutputStream, which writes its iv array before its salt array.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.CryptoUtil;
import com.alrero.backup.CipherParameterException;
import com.alrero.backup.CipherLengthException;
import com.alrero.backup.PaddingUnavailableException;
import com.alrero.backup.CryptoCipher;
import com.alrero.backup.CryptoCipherInputStream;
import com.alrero.backup.CipherStateException;
import com.alrero.backup.CipherPaddingException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class PbeDecryptInputStream extends FilterInputStream
{
	/**
	 * Set only when the constructor succeeds; every overridden stream method delegates to it, so
	 * callers see its output, not the raw bytes.
	 */
	private CryptoCipherInputStream cipherIn;
	
	public PbeDecryptInputStream(final InputStream inputStream, String password) 
	{
		super(inputStream);		
		try
		{
		try
		{
			// A null password is replaced before use, so aesCipher never receives null.
			password = ((password == null) ? "" : password);
            // The stream starts with a 16-byte IV followed by a 16-byte salt
            byte iv[] = new byte[16];
            int bytesObtained;
            // InputStream.read may return fewer bytes than asked, so the loop keeps reading at an
            // advancing offset until all 16 are filled; reads of 10 then 6 bytes fill offsets 0 to
            // 9, then 10 to 15.
            for (int remaining = iv.length, offset = 0; remaining != 0; remaining -= bytesObtained) 
            {
                // End of stream before 16 bytes have arrived means the header is incomplete, and
                // construction stops with an IOException.
                if ((bytesObtained = inputStream.read(iv, offset, remaining)) == -1) {
                    throw new IOException("[PBEInputStream.init] Failed to obtain IV from input stream");
                }
                offset += bytesObtained;
            }
            final byte[] salt = new byte[16];
            int bytesReadForSalt;
            // Same fill loop for the salt, but the offset is derived as salt.length - remainder:
            // after a 10-byte read, remainder is 6 and the next read starts at offset 10.
            for (int remainder = salt.length; remainder != 0; remainder -= bytesReadForSalt) {
                bytesReadForSalt = inputStream.read(salt, salt.length - remainder, remainder);
                if (bytesReadForSalt == -1) {
                    throw new IOException("[PBEInputStream.init] Failed to obtain salt from input stream");
                }
            }
            // The integer is passed as 2 here and as 1 by PbeEncryptOutputStream, which builds its
            // cipher from the password and the same salt and iv arrays it writes.
            final CryptoCipher cipher = CryptoUtil.aesCipher(password, salt, iv, 2);
            // Wraps the same raw stream, now positioned just past the 32 header bytes, so only the
            // data after them passes through the cipher.
            this.cipherIn = new CryptoCipherInputStream(inputStream, cipher);
		}
		catch (CipherLengthException te) {
            final IOException ioe = new IOException("[PBEInputStream.init] Failed to obtain cipher for this inputstream");
            ioe.initCause(te);
            throw ioe;
        }
        catch (InvalidKeyException ike) {
            final IOException ioe2 = new IOException("[PBEInputStream.init] Failed to obtain cipher for this inputstream");
            ioe2.initCause(ike);
            throw ioe2;
        }
        catch (CipherParameterException ase) {
            final IOException ioe = new IOException("[PBEInputStream.init] Failed to obtain cipher for this inputstream");
            ioe.initCause(ase);
            throw ioe;
        }
        catch (CipherStateException ine) {
            final IOException ioe = new IOException("[PBEInputStream.init] Failed to obtain cipher for this inputstream");
            ioe.initCause(ine);
            throw ioe;
        }
        catch (PaddingUnavailableException nspe) {
            final IOException ioe = new IOException("[PBEInputStream.init] Failed to obtain cipher for this inputstream");
            ioe.initCause(nspe);
            throw ioe;
        }
        catch (NoSuchAlgorithmException nsae) {
            final IOException ioe2 = new IOException("[PBEInputStream.init] Failed to obtain cipher for this inputstream");
            ioe2.initCause(nsae);
            throw ioe2;
        }
        catch (CipherPaddingException bpe) {
            final IOException ioe = new IOException("[PBEInputStream.init] Failed to obtain cipher for this inputstream");
            ioe.initCause(bpe);
            throw ioe;
        }
        catch (NoSuchProviderException nspe2) {
            final IOException ioe2 = new IOException("[PBEInputStream.init] Failed to obtain cipher for this inputstream");
            ioe2.initCause(nspe2);
            throw ioe2;
        }
		}
		catch (IOException e) {
            // The constructor declares no checked exceptions, so the IOException is rethrown
            // undeclared; a caller's catch of IOException alone around this constructor would not
            // compile, so it must catch Exception or Throwable.
            throw sneakyThrow(e);
		}
	}
	
    @Override
    public final int read(final byte[] array) throws IOException {
        return this.cipherIn.read(array);
    }
    
    @Override
    public final int read() throws IOException {
        return this.cipherIn.read();
    }
    
    @Override
    public final int read(final byte[] array, final int n, final int n2) throws IOException {
        return this.cipherIn.read(array, n, n2);
    }
    
    /**
     * Closes only through the cipher stream; the raw stream held by the base class is not closed
     * directly here.
     */
    @Override
    public final void close() throws IOException {
        this.cipherIn.close();
    }
    
    @Override
    public final long skip(final long n) throws IOException {
        return this.cipherIn.skip(n);
    }
    
    @Override
    public final int available() throws IOException {
        return this.cipherIn.available();
    }
    
    /**
     * mark, reset and markSupported follow the cipher stream's behaviour, not the raw stream's.
     */
    @Override
    public final void reset() throws IOException {
        this.cipherIn.reset();
    }
    
    @Override
    public final void mark(final int n) {
        this.cipherIn.mark(n);
    }
    
    @Override
    public final boolean markSupported() {
        return this.cipherIn.markSupported();
    }	

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
