/*
 * Mirrors a native public-key record: BitLen and then two 64-byte coordinate arrays, so one
 * instance occupies 132 bytes.
 */
package com.melrorix.skf.smj.dao;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCPUBLICKEYBLOB extends Structure {
  public int BitLen;
  public byte[] XCoordinate;
  public byte[] YCoordinate;

  public ECCPUBLICKEYBLOB() {
    super();
    XCoordinate = new byte[64];
    YCoordinate = new byte[64];
  }

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("BitLen", "XCoordinate", "YCoordinate");
  }
}
