/*
 * Checks the device-level calls on the shared handle and on extra connections: library loading,
 * enumeration and connection, label and info, locking, device authentication and random bytes.
 * Tests that change device state restore it before they end, because every test class shares one
 * device.
 */
package com.melrorix.skf.smj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.melrorix.skf.smj.dao.DEVINFO;
import com.melrorix.skf.smj.dao.Define;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.util.Arrays;
import org.junit.Test;

public class DeviceTest extends SkfCase {

    @Test
    public void initKeepsTheFirstLibrary() {
        // A second init, even with a path that does not exist, leaves the first loaded library in
        // place.
        SkfImpl first = Hoofoo.skf;
        Hoofoo.init("/no/such/library.so");
        assertSame(first, Hoofoo.skf);
    }

    @Test
    public void enumeratesAndConnectsTheDevice() {
        IntByReference size = new IntByReference();
        // A null list only asks for the size. One byte short gives SAR_BUFFER_TOO_SMALL and puts
        // the needed size back, and a full list ends in two zero bytes.
        assertEquals(0, skf.SKF_EnumDev(1, null, size));
        byte[] list = new byte[size.getValue()];
        size.setValue(list.length - 1);
        assertEquals(SAR_BUFFER_TOO_SMALL, skf.SKF_EnumDev(1, list, size));
        assertEquals(list.length, size.getValue());
        assertEquals(0, skf.SKF_EnumDev(1, list, size));
        assertEquals(0, list[list.length - 1]);
        assertEquals(0, list[list.length - 2]);

        PointerByReference phDev = new PointerByReference();
        assertEquals(SAR_INVALIDPARAMERR, skf.SKF_ConnectDev("no such device", phDev));
        // Native.toString reads up to the first zero byte, so this connects to the first listed
        // device.
        assertEquals(0, skf.SKF_ConnectDev(Native.toString(list), phDev));
        assertEquals(0, skf.SKF_DisConnectDev(phDev.getValue()));
        // After disconnecting, the old handle is refused.
        assertEquals(SAR_INVALIDHANDLEERR, skf.SKF_GetDevInfo(phDev.getValue(), new DEVINFO()));
    }

    @Test
    public void labelComesBackInDevInfo() {
        assertEquals(0, skf.SKF_SetLabel(hDev, "device_test"));
        DEVINFO info = new DEVINFO();
        assertEquals(0, skf.SKF_GetDevInfo(hDev, info));
        assertEquals("device_test", Native.toString(info.Label));
        assertEquals(1, info.Version.major);
        assertEquals(Define.SGD_SM4_ECB, info.DevAuthAlgId);
        assertEquals(Define.SGD_SM4_CBC, info.AlgSymCap & Define.SGD_SM4_CBC);
        // A 33-character label is refused.
        assertEquals(SAR_INVALIDPARAMERR, skf.SKF_SetLabel(hDev, "123456789012345678901234567890123"));
    }

    @Test
    public void lockKeepsOtherHandlesOut() {
        Pointer other = connectDev();
        assertEquals(0, skf.SKF_LockDev(hDev, 100));
        // While hDev holds the lock, another connection gets 0x0A00000F. The lock can be taken
        // again once hDev unlocks it, or once the other connection that holds it disconnects.
        assertEquals(0x0A00000F, skf.SKF_LockDev(other, 100));
        assertEquals(0, skf.SKF_UnlockDev(hDev));
        assertEquals(0, skf.SKF_LockDev(other, 100));
        assertEquals(0, skf.SKF_DisConnectDev(other));
        assertEquals(0, skf.SKF_LockDev(hDev, 100));
        assertEquals(0, skf.SKF_UnlockDev(hDev));
    }

    @Test
    public void authenticatesAndChangesTheAuthKey() {
        Pointer h = connectDev();
        byte[] newKey = "8765432187654321".getBytes();
        // Changing the key needs prior authentication. The last change puts AUTH_KEY back, so
        // later authentications that use it still succeed.
        assertEquals(SAR_USER_NOT_LOGGED_IN, skf.SKF_ChangeDevAuthKey(h, newKey, 16));
        assertEquals(SAR_FAIL, auth(h, newKey));
        assertEquals(0, auth(h, AUTH_KEY));
        assertEquals(0, skf.SKF_ChangeDevAuthKey(h, newKey, 16));
        assertEquals(SAR_FAIL, auth(h, AUTH_KEY));
        assertEquals(0, auth(h, newKey));
        assertEquals(0, skf.SKF_ChangeDevAuthKey(h, AUTH_KEY, 16));
        assertEquals(0, skf.SKF_DisConnectDev(h));
    }

    @Test
    public void randomBytesDiffer() {
        byte[] a = new byte[32];
        byte[] b = new byte[32];
        assertEquals(0, skf.SKF_GenRandom(hDev, a, 32));
        assertEquals(0, skf.SKF_GenRandom(hDev, b, 32));
        // The two draws must differ, and the first must not be all zeros.
        assertFalse(Arrays.equals(a, b));
        assertFalse(Arrays.equals(a, new byte[32]));
    }
}
