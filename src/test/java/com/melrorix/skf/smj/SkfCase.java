/*
 * Holds the error codes, the device authentication key and helpers that assert a zero return and
 * hand back a handle, blob or name list. newApp authenticates the device before every creation,
 * and auth works on any connection.
 */
package com.melrorix.skf.smj;

import static org.junit.Assert.assertEquals;

import com.melrorix.skf.smj.dao.Define;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import org.junit.BeforeClass;

/**
 * Loads the library that the build names in skf.lib and connects its device once. The tests of
 * every class share that device, so each works under names of its own.
 */
public abstract class SkfCase {
    static final int SAR_FAIL = 0x0A000001;
    static final int SAR_NOTSUPPORTYETERR = 0x0A000003;
    static final int SAR_INVALIDHANDLEERR = 0x0A000005;
    static final int SAR_INVALIDPARAMERR = 0x0A000006;
    static final int SAR_INDATALENERR = 0x0A000010;
    static final int SAR_INDATAERR = 0x0A000011;
    static final int SAR_KEYNOTFOUNTERR = 0x0A00001B;
    static final int SAR_BUFFER_TOO_SMALL = 0x0A000020;
    static final int SAR_PIN_INCORRECT = 0x0A000024;
    static final int SAR_USER_NOT_LOGGED_IN = 0x0A00002D;
    static final int SAR_APPLICATION_NOT_EXISTS = 0x0A00002E;
    static final int SAR_FILE_NOT_EXIST = 0x0A000031;
    /**
     * The device authentication key used by auth in newApp; DeviceTest changes it and then sets it
     * back.
     */
    static final byte[] AUTH_KEY = "1234567812345678".getBytes();

    /**
     * These static fields belong to SkfCase itself, so all subclasses share them and they persist
     * from one test class to the next.
     */
    protected static SkfImpl skf;
    protected static Pointer hDev;

    @BeforeClass
    public static void connect() {
        Hoofoo.init(System.getProperty("skf.lib"));
        skf = Hoofoo.skf;
        // connect runs once for each subclass; the null check keeps the first connection instead
        // of opening one per class.
        if (hDev == null) {
            hDev = connectDev();
        }
    }

    static Pointer connectDev() {
        // 64 bytes hold the device name list; Native.toString takes the first name, up to its zero
        // byte.
        byte[] list = new byte[64];
        assertEquals(0, skf.SKF_EnumDev(1, list, new IntByReference(list.length)));
        PointerByReference phDev = new PointerByReference();
        assertEquals(0, skf.SKF_ConnectDev(Native.toString(list), phDev));
        return phDev.getValue();
    }

    /**
     * SKF_DevAuth with the SKFEX_SM4Enc, under key, of a challenge from SKF_GenRandom.
     */
    static int auth(Pointer h, byte[] key) {
        // Only the first 8 bytes of challenge are random. The other 8 stay zero, and the whole
        // 16-byte block is encrypted under key.
        byte[] challenge = new byte[16];
        byte[] data = new byte[16];
        assertEquals(0, skf.SKF_GenRandom(h, challenge, 8));
        assertEquals(0, skf.SKFEX_SM4Enc(Define.SGD_SM4_ECB, Define.TRUE, key, 16, null, 0, challenge, 16, data,
                new IntByReference(16)));
        return skf.SKF_DevAuth(h, data, 16);
    }

    /**
     * A new application with both PINs "123456" and 5 tries.
     */
    static Pointer newApp(String name) {
        PointerByReference phApp = new PointerByReference();
        // Application creation needs an authenticated device, so newApp authenticates every time
        // before it creates.
        assertEquals(0, auth(hDev, AUTH_KEY));
        assertEquals(0, skf.SKF_CreateApplication(hDev, name, "123456", 5, "123456", 5,
                Define.SECURE_ANYONE_ACCOUNT, phApp));
        return phApp.getValue();
    }

    static Pointer newContainer(Pointer hApp, String name) {
        PointerByReference phCon = new PointerByReference();
        assertEquals(0, skf.SKF_CreateContainer(hApp, name, phCon));
        return phCon.getValue();
    }

    /**
     * The names of a name list, comma-separated.
     */
    static String names(byte[] list, int len) {
        // Drops trailing zero bytes, then turns each remaining zero separator into a comma:
        // "c1\0c2\0\0" becomes "c1,c2", and an empty list gives "".
        return new String(list, 0, len).replaceAll("\0+$", "").replace('\0', ',');
    }

    static byte[] publicKey(Pointer hCon, int bSignFlag) {
        // 132 bytes, the public key blob size used throughout; bSignFlag picks the signing or the
        // encryption key.
        byte[] blob = new byte[132];
        assertEquals(0, skf.SKF_ExportPublicKey(hCon, bSignFlag, blob, new IntByReference(blob.length)));
        return blob;
    }
}
