/*
 * Mirrors a native enveloped-key record. PubKey and ECCCipherBlob start null, and JNA creates and
 * inlines them, so the record includes ECCCIPHERBLOB's 2048-byte Cipher.
 */
package com.melrorix.skf.smj.dao;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ENVELOPEDKEYBLOB extends Structure {
    public int Version;
    public int ulSymmAlgID;
    public int ulBits;
    public byte[] cbEncryptedPriKey;
    public ECCPUBLICKEYBLOB PubKey;
    public ECCCIPHERBLOB ECCCipherBlob;

    public ENVELOPEDKEYBLOB() {
        super();
        cbEncryptedPriKey = new byte[64];
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("Version", "ulSymmAlgID", "ulBits", "cbEncryptedPriKey", "PubKey", "ECCCipherBlob");
    }
}
