/*
 * Mirrors a two-byte native version record, major then minor, nested inline in DEVINFO.
 */
package com.melrorix.skf.smj.dao;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VERSION extends Structure {
  public byte major;
  public byte minor;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("major", "minor");
    }
}
