package com.alrero.backup;

/**
 * ISO 9796-1 padding.
 */
public final class Iso9796Engine
  implements AsymmetricBlockCipher
{
  /**
   * Nibble substitution tables. inverse undoes shadows, and both are indexed by a 4-bit value from
   * 0 to 15.
   */
  private static byte[] shadows = {14, 3, 5, 8, 9, 4, 2, 15,
                                                  0, 13, 11, 6,  7, 10, 12, 1};
  private static byte[] inverse = {8, 15, 6, 1, 5, 2, 11, 12,
                                                  3,  4, 13, 10, 14, 9,  0, 7};

  private AsymmetricBlockCipher cipher;
  private boolean forEncryption;
  private int bitSize;
  private int padBits = 0;

  /**
   * @param cipher the cipher to be used as the RSA primitive
   */
  public Iso9796Engine(AsymmetricBlockCipher cipher)
  {
    this.cipher = cipher;
  }

  /**
   * initialise the ISO 9796-1 engine.
   *
   * @param forEncryption true if we are encrypting, false otherwise.
   * @param param the necessary RSA key parameters.
   */
  public final void init(boolean forEncryption, EventSource param)
  {
    RsaKeyParameters rsaKey;

    if (param instanceof ParametersWithRandom)
    {
      ParametersWithRandom rParam = (ParametersWithRandom)param;

      rsaKey = (RsaKeyParameters)rParam.getParameters();
    }
    else
    {
      rsaKey = (RsaKeyParameters)param;
    }

    cipher.init(forEncryption, rsaKey);

    bitSize = rsaKey.getModulus().bitLength();

    this.forEncryption = forEncryption;
  }

  /**
   * return the input block size.
   */
  public final int getInputBlockSize()
  {
    int baseBlockSize = cipher.getInputBlockSize();

    if (forEncryption)
    {
      // When encrypting, each input byte becomes two block bytes, so only about half the block is
      // available for input.
      return (baseBlockSize + 1) / 2;
    }
    else
    {
      return baseBlockSize;
    }
  }

  /**
   * return the maximum possible size for the output.
   */
  public final int getOutputBlockSize()
  {
    int baseBlockSize = cipher.getOutputBlockSize();

    if (forEncryption)
    {
      return baseBlockSize;
    }
    else
    {
      return (baseBlockSize + 1) / 2;
    }
  }

  /**
   * Process a single block using the basic ISO 9796-1 algorithm.
   *
   * @param in the input array to be processed.
   * @param inOff the offset into the array the block starts at.
   * @param inLen the length of the block to be processed.
   * @return the resulting byte array.
   */
  public final byte[] processBlock(
    byte[]  in,
    int     inOff,
    int     inLen)
    throws CipherTextException
  {
    if (forEncryption)
    {
      return encodeBlock(in, inOff, inLen);
    }
    else
    {
      return decodeBlock(in, inOff, inLen);
    }
  }

  private byte[] encodeBlock(
    byte[]  in,
    int     inOff,
    int     inLen)
    throws CipherTextException
  {
    // For a 1024-bit modulus, the block is 128 bytes and t = 1037 / 16 = 64 bytes of message are
    // placed in it.
    byte[] block = new byte[(bitSize + 7) / 8];
    int r = padBits + 1;
    int z = inLen; // length
    int t = (bitSize + 13) / 16;

    // Repeats the input, right-aligned, until t bytes are filled. The last copy takes only the
    // trailing bytes that still fit.
    for (int i = 0; i < t; i += z)
    {
      if (i > t - z)
      { // last loop
        System.arraycopy(in, inOff + z - (t - i), block, block.length - t, t - i);
      }
      else
      {
        System.arraycopy(in, inOff, block, block.length - (i + z), z);
      }
    }

    // Each message byte is written as a pair: its substituted form followed by the byte itself.
    for (int i = block.length - 2 * t; i != block.length; i += 2)
    {
      byte val = block[block.length - t + i / 2];

      block[i] = (byte)((shadows[(val & 0xff) >>> 4] << 4)
            | shadows[val & 0x0f]);
      block[i + 1] = val;
    }

    // Marks where the message boundary is, using padBits + 1.
    block[block.length - 2 * z] ^= r;  // pad bits marker
    // The low nibble 6 is the value decodeBlock checks before anything else.
    block[block.length - 1] = (byte)((block[block.length - 1] << 4) | 0x06);

    // set the top bit
    int maxBit = 8 - (bitSize - 1) % 8;
    // For 1024 bits, maxBit is 8 - 1023 % 8 = 1. The masks then keep the encoded value one bit
    // shorter than the modulus.
    int offSet = 0;

    if (maxBit != 8)
    {
      block[0] &= 0xff >>> maxBit;
      block[0] |= 0x80 >>> maxBit;
    }
    else
    {
      block[0] = 0x00;
      block[1] |= 0x80;
      offSet = 1;
    }

    return cipher.processBlock(block, offSet, block.length - offSet);
  }

  private byte[] decodeBlock(
    byte[]  in,
    int     inOff,
    int     inLen)
    throws CipherTextException
  {
    byte[] block = cipher.processBlock(in, inOff, inLen);
    int r = 1;
    int t = (bitSize + 13) / 16;

    //
    // translate back the nibbles
    //
    if ((block[block.length - 1] & 0x0f) != 6)
    {
      throw new CipherTextException("invalid forcing byte in block");
    }

    block[block.length - 1] =
      (byte)(((block[block.length - 1] & 0xff) >>> 4)
        | ((inverse[(block[block.length - 2] & 0xff) >> 4]) << 4));
    block[0] =
      (byte)((shadows[(block[1] & 0xff) >>> 4] << 4)
        | shadows[block[1] & 0x0f]);


    //
    // check the nibbles up.
    //
    boolean boundaryFound = false;
    int boundary = 0;

    // Every pair should match its substitution, except the single marked pair. That pair gives r
    // and the start of the message, and a second mismatch is rejected.
    for (int i = block.length - 1; i >= block.length - 2 * t; i -= 2)
    {
      int val = ((shadows[(block[i] & 0xff) >>> 4] << 4)
        | shadows[block[i] & 0x0f]);

      if (((block[i - 1] ^ val) & 0xff) != 0)
      {
        if (boundaryFound)
        {
          throw new CipherTextException("invalid tsums in block");
        }

        boundaryFound = true;
        r = (block[i - 1] ^ val) & 0xff;
        boundary = i - 1;
      }
    }

    block[boundary] = 0;

    byte[] nblock = new byte[(block.length - boundary) / 2];

    for (int i = 0; i < nblock.length; i++)
    {
      nblock[i] = block[2 * i + boundary + 1];
    }

    // The recovered pad count is stored on the engine and used by the next encodeBlock.
    padBits = r - 1;

    return nblock;
  }
}
