/*
 * Mirrors a native private-key record: a BitLen int followed by a 64-byte inline PrivateKey array.
 */
package com.melrorix.skf.smj.dao;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCPRIVATEKEYBLOB extends Structure {
    public int BitLen;
    public byte[] PrivateKey;

    public ECCPRIVATEKEYBLOB() {
        super();
        PrivateKey = new byte[64];
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("BitLen", "PrivateKey");
    }
}
