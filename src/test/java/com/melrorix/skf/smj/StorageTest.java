/*
 * Checks the storage calls for applications, PINs, files, containers and certificates, each test
 * working in an application of its own on the shared device. Objects move through creation, use
 * and deletion, and after deletion the tests confirm that the old handles and names are refused.
 */
package com.melrorix.skf.smj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrorix.skf.smj.dao.Define;
import com.melrorix.skf.smj.dao.ECCPUBLICKEYBLOB;
import com.melrorix.skf.smj.dao.FILEATTRIBUTE;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.util.Arrays;
import org.junit.Test;

public class StorageTest extends SkfCase {

    @Test
    public void applicationsAreCreatedListedOpenedAndDeleted() {
        Pointer fresh = connectDev();
        PointerByReference phApp = new PointerByReference();
        // A fresh connection has not authenticated, so creation is refused even though hDev may be
        // authenticated; authentication belongs to a connection.
        assertEquals(SAR_USER_NOT_LOGGED_IN,
                skf.SKF_CreateApplication(fresh, "st_app", "1", 3, "2", 3, 0, phApp));
        assertEquals(0, skf.SKF_DisConnectDev(fresh));

        Pointer created = newApp("st_app");
        // A second application with the same name gives 0x0A00002C.
        assertEquals(0x0A00002C, skf.SKF_CreateApplication(hDev, "st_app", "1", 3, "2", 3, 0, phApp));
        byte[] list = new byte[1024];
        IntByReference size = new IntByReference(list.length);
        assertEquals(0, skf.SKF_EnumApplication(hDev, list, size));
        // Commas on both sides make only a whole name match, so st_app cannot match inside a
        // longer name.
        assertTrue(("," + names(list, size.getValue()) + ",").contains(",st_app,"));

        assertEquals(0, skf.SKF_OpenApplication(hDev, "st_app", phApp));
        assertEquals(0, skf.SKF_CloseApplication(phApp.getValue()));
        assertEquals(0, skf.SKF_DeleteApplication(hDev, "st_app"));
        // Deleting the application invalidates the handle newApp returned, and the name can no
        // longer be opened.
        assertEquals(SAR_INVALIDHANDLEERR, skf.SKF_VerifyPIN(created, Define.USER_TYPE, "123456", size));
        assertEquals(SAR_APPLICATION_NOT_EXISTS, skf.SKF_OpenApplication(hDev, "st_app", phApp));
    }

    @Test
    public void pinTriesAreCountedLockedAndUnblocked() {
        Pointer hApp = newApp("st_pin");
        IntByReference left = new IntByReference();
        IntByReference max = new IntByReference();
        IntByReference dflt = new IntByReference();
        // PIN type 2 is refused with 0x0A00002A.
        assertEquals(0x0A00002A, skf.SKF_VerifyPIN(hApp, 2, "123456", left));
        // A wrong PIN leaves 4 of the 5 tries set by newApp; the right PIN resets the count to 5.
        assertEquals(SAR_PIN_INCORRECT, skf.SKF_VerifyPIN(hApp, Define.USER_TYPE, "000000", left));
        assertEquals(4, left.getValue());
        assertEquals(0, skf.SKF_VerifyPIN(hApp, Define.USER_TYPE, "123456", left));
        assertEquals(5, left.getValue());

        assertEquals(0, skf.SKF_ChangePIN(hApp, Define.USER_TYPE, "123456", "654321", left));
        assertEquals(0, skf.SKF_GetPINInfo(hApp, Define.USER_TYPE, max, left, dflt));
        assertEquals(5, max.getValue());
        assertEquals(0, dflt.getValue());
        // Five wrong tries with the old PIN use up all 5, so even the right PIN then gets
        // 0x0A000025.
        for (int i = 0; i < 5; i++) {
            assertEquals(SAR_PIN_INCORRECT, skf.SKF_VerifyPIN(hApp, Define.USER_TYPE, "123456", left));
        }
        assertEquals(0x0A000025, skf.SKF_VerifyPIN(hApp, Define.USER_TYPE, "654321", left));

        // Unblocking needs the admin PIN, "123456" from newApp, and sets a new user PIN, which
        // then verifies with the count back at 5.
        assertEquals(SAR_PIN_INCORRECT, skf.SKF_UnblockPIN(hApp, "000000", "111111", left));
        assertEquals(0, skf.SKF_UnblockPIN(hApp, "123456", "111111", left));
        assertEquals(0, skf.SKF_VerifyPIN(hApp, Define.USER_TYPE, "111111", left));
        assertEquals(5, left.getValue());
    }

    @Test
    public void fileBytesWrittenReadBack() {
        Pointer hApp = newApp("st_file");
        // f1 is 16 bytes, readable by anyone and writable by the user; a second f1 gives
        // 0x0A00002F.
        assertEquals(0, skf.SKF_CreateFile(hApp, "f1", 16, Define.SECURE_ANYONE_ACCOUNT, Define.SECURE_USER_ACCOUNT));
        assertEquals(0x0A00002F, skf.SKF_CreateFile(hApp, "f1", 16, 0, 0));
        assertEquals(0, skf.SKF_CreateFile(hApp, "f2", 8, 0, 0));
        byte[] list = new byte[64];
        IntByReference size = new IntByReference(list.length);
        assertEquals(0, skf.SKF_EnumFiles(hApp, list, size));
        // Files are listed in creation order.
        assertEquals("f1,f2", names(list, size.getValue()));

        FILEATTRIBUTE attr = new FILEATTRIBUTE();
        assertEquals(0, skf.SKF_GetFileInfo(hApp, "f1", attr));
        assertEquals("f1", Native.toString(attr.FileName));
        assertEquals(16, attr.FileSize);
        assertEquals(Define.SECURE_USER_ACCOUNT, attr.WriteRights);

        // 8 bytes at offset 4 end at 12, inside the 16-byte file. At offset 12 they would end at
        // 20, so that write is refused.
        assertEquals(0, skf.SKF_WriteFile(hApp, "f1", 4, "abcdefgh".getBytes(), 8));
        assertEquals(SAR_INDATALENERR, skf.SKF_WriteFile(hApp, "f1", 12, "abcdefgh".getBytes(), 8));
        byte[] out = new byte[32];
        IntByReference outLen = new IntByReference(out.length);
        // Reading 32 from offset 8 stops at the end of the file and returns 8. Bytes 8 to 11 are
        // "efgh", and 12 to 15 were never written and read as zero.
        assertEquals(0, skf.SKF_ReadFile(hApp, "f1", 8, 32, out, outLen));
        assertEquals(8, outLen.getValue());
        assertEquals("efgh\0\0\0\0", new String(out, 0, 8));

        assertEquals(0, skf.SKF_DeleteFile(hApp, "f1"));
        // After deletion, a read reports the file missing.
        assertEquals(SAR_FILE_NOT_EXIST, skf.SKF_ReadFile(hApp, "f1", 0, 1, out, outLen));
    }

    @Test
    public void containersTakeTypeAndEndWithDeletion() {
        Pointer hApp = newApp("st_con");
        Pointer hCon = newContainer(hApp, "c1");
        newContainer(hApp, "c2");
        byte[] list = new byte[64];
        IntByReference size = new IntByReference(list.length);
        assertEquals(0, skf.SKF_EnumContainer(hApp, list, size));
        assertEquals("c1,c2", names(list, size.getValue()));

        // Starting at -1 shows the call really writes. An empty container reports 0, and after an
        // SM2 key pair is generated a newly opened handle reports 2.
        IntByReference type = new IntByReference(-1);
        assertEquals(0, skf.SKF_GetContainerType(hCon, type));
        assertEquals(0, type.getValue());
        assertEquals(0, skf.SKF_GenECCKeyPair(hCon, Define.SGD_SM2_1, new ECCPUBLICKEYBLOB()));
        PointerByReference phCon = new PointerByReference();
        assertEquals(0, skf.SKF_OpenContainer(hApp, "c1", phCon));
        assertEquals(0, skf.SKF_GetContainerType(phCon.getValue(), type));
        assertEquals(2, type.getValue());
        // Closing one handle twice gives an invalid handle the second time, while hCon stays
        // usable until the container is deleted.
        assertEquals(0, skf.SKF_CloseContainer(phCon.getValue()));
        assertEquals(SAR_INVALIDHANDLEERR, skf.SKF_CloseContainer(phCon.getValue()));

        // Deleting c1 invalidates hCon from creation, and opening it by name reports it missing.
        assertEquals(0, skf.SKF_DeleteContainer(hApp, "c1"));
        assertEquals(SAR_INVALIDHANDLEERR, skf.SKF_GetContainerType(hCon, type));
        assertEquals(SAR_FILE_NOT_EXIST, skf.SKF_OpenContainer(hApp, "c1", phCon));
    }

    @Test
    public void certificatesKeepTheirBytesPerSlot() {
        Pointer hCon = newContainer(newApp("st_cert"), "c");
        byte[] cert = "MIIC1TCCAnqgAwIBAgII".getBytes();
        byte[] out = new byte[64];
        IntByReference len = new IntByReference(out.length);
        // An empty slot gives 0x0A00001C. After an import into the signing slot the same bytes
        // come back, while the encryption slot stays empty.
        assertEquals(0x0A00001C, skf.SKF_ExportCertificate(hCon, Define.TRUE, out, len));
        assertEquals(0, skf.SKF_ImportCertificate(hCon, Define.TRUE, cert, cert.length));
        assertEquals(0, skf.SKF_ExportCertificate(hCon, Define.TRUE, out, len));
        assertArrayEquals(cert, Arrays.copyOf(out, len.getValue()));
        assertEquals(0x0A00001C, skf.SKF_ExportCertificate(hCon, Define.FALSE, out, len));
    }
}
