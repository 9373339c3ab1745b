/*
 * Mirrors a native block-cipher parameter record. ByValue sends it as a struct value and
 * ByReference sends it as a pointer.
 */
package com.melrorix.skf.smj.dao;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BLOCKCIPHERPARAM extends Structure {
    public byte[] IV;
    public int IVLen;
    public int PaddingType;
    public int FeedBitLen;
    public static class ByReference extends BLOCKCIPHERPARAM implements Structure.ByReference {
    }
    public static class ByValue extends BLOCKCIPHERPARAM implements Structure.ByValue {
    }

    public BLOCKCIPHERPARAM() {
        super();
        // The 32-byte array length fixes the inline IV field size, so changing it shifts IVLen and
        // every later field.
        IV = new byte[32];
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("IV", "IVLen", "PaddingType", "FeedBitLen");
    }
}
