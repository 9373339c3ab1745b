/*
 * Mirrors a native signature record of two inline 64-byte arrays, 128 bytes in all, which
 * SkfImpl's sign and verify calls take by pointer.
 */
package com.melrorix.skf.smj.dao;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCSIGNATUREBLOB extends Structure {
  public byte[] XCoordinate;
  public byte[] YCoordinate;

  public ECCSIGNATUREBLOB() {
    super();
    XCoordinate = new byte[64];
    YCoordinate = new byte[64];
  }

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("XCoordinate", "YCoordinate");
  }
}
