/*
 * Mirrors a native ECC cipher record laid out in getFieldOrder order. Cipher is inlined at
 * Define.MAXECCENC bytes, 2048, beside the separate CipherLen int.
 */
package com.melrorix.skf.smj.dao;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCCIPHERBLOB extends Structure {
  public byte[] XCoordinate;
  public byte[] YCoordinate;
  public byte[] HASH;
  public int CipherLen;
  public byte[] Cipher;

  public ECCCIPHERBLOB() {
    super();
    XCoordinate = new byte[64];
    YCoordinate = new byte[64];
    HASH = new byte[32];
    Cipher = new byte[Define.MAXECCENC];
  }

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("XCoordinate", "YCoordinate", "HASH", "CipherLen", "Cipher");
  }
}
