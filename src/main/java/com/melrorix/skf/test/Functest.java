/*
 * A console harness that drives a native device-crypto library through the static binding
 * Hoofoo.skf. Each Test_ method runs one call or a short chain of calls, and most SKF_ tests exit
 * the process with the return code on failure; the Mix, digest and MAC tests print the code and
 * return instead. Calls store their result in the shared static ret, which check reads. main fixes
 * the order: the name-based Mix calls run first, then a device is connected. Handles from the
 * open-application and open-container tests feed the later tests, and the handles are closed in
 * reverse order. Output buffers are sized in Java, and their capacity is passed through an
 * IntByReference that the native side rewrites with the real length.
 */
package com.melrorix.skf.test;

import com.melrorix.skf.smj.Hoofoo;
import com.melrorix.skf.smj.dao.BLOCKCIPHERPARAM;
import com.melrorix.skf.smj.dao.Define;
import com.melrorix.skf.smj.dao.DEVINFO;
import com.melrorix.skf.smj.dao.ECCCIPHERBLOB;
import com.melrorix.skf.smj.dao.ECCPRIVATEKEYBLOB;
import com.melrorix.skf.smj.dao.ECCPUBLICKEYBLOB;
import com.melrorix.skf.smj.dao.ECCSIGNATUREBLOB;
import com.melrorix.skf.smj.dao.ENVELOPEDKEYBLOB;
import com.melrorix.skf.smj.dao.FILEATTRIBUTE;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Base64;

/**
 * Keeps no state of its own except the static ret, so one instance can run every test in any order
 * that respects the device state each test expects.
 */
public class Functest {
    /**
     * Every SKF call in the instance methods and in main writes its return code here, and check
     * reads it. A call whose result lands in a local variable does not update it.
     */
    public static int ret =0;


    /**
     * Encrypts one block with SM4 CBC through the streaming Init/Update/Final calls, then decrypts
     * the joined ciphertext on a second key handle. The decrypt update is called times times on
     * the same input. update_dec and update_dec_len are not reset between passes, so each pass
     * gets the length the previous pass reported as its capacity.
     */
    public void Test_SKF_Decrypt_Updata(Pointer hDev,int times){
        PointerByReference phKey = new PointerByReference();

        // The key comes from the 32-byte ASCII string; the same bytes are set again for the
        // decrypt handle so both sides share one key.
        ret = Hoofoo.skf.SKF_SetSymmKey(hDev,"12345678123456781234567812345678".getBytes(),Define.SGD_SM4_CBC, phKey);
        if (ret != 0) {
            System.out.println("SKF_SetSymmKey ret=" + ret);
            System.exit(ret);
        }


        // ByValue makes JNA pass the struct by value, as EncryptInit and DecryptInit take it here.
        // The IV array is left at its default contents with IVLen 0.
        BLOCKCIPHERPARAM.ByValue  paramSm4Cbc = new BLOCKCIPHERPARAM.ByValue();
        paramSm4Cbc.IVLen = 0;
        paramSm4Cbc.PaddingType = 0;
        paramSm4Cbc.FeedBitLen = 0;
        // Capacity 16 matches one 16-byte input block; update_res_len goes in as the capacity and
        // comes back as the bytes written.
        byte[] update_res = new byte[16];
        IntByReference update_res_len = new IntByReference();
        update_res_len.setValue(16);

        // A separate 16-byte buffer takes whatever EncryptFinal flushes; with PaddingType 0 and
        // whole-block input it may report 0.
        byte[] cbc_final_res = new byte[16];
        IntByReference cbc_final_res_len = new IntByReference();
        cbc_final_res_len.setValue(16);


        // EncryptInit must come before EncryptUpdate and EncryptFinal on the same key handle;
        // calling update on an uninitialised handle would fail with a nonzero code.
        ret = Hoofoo.skf.SKF_EncryptInit(phKey.getValue(),paramSm4Cbc);
        if (ret != 0) {
            System.out.println("SKF_EncryptInit ret=" + ret);
            System.exit(ret);
        }

        // Exactly one 16-byte block, so no padding is needed with PaddingType 0.
        byte[] inData = {
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61
        };

        // Passes inData.length (16) as the input length; update_res_len is overwritten with the
        // bytes produced.
        ret = Hoofoo.skf.SKF_EncryptUpdate(phKey.getValue(),inData, inData.length,update_res,update_res_len);
        if (ret != 0) {
            System.out.println("SKF_EncryptUpdate ret=" + ret);
            System.exit(ret);
        }

        // Prints the raw ciphertext bytes decoded with the platform charset, so the output is not
        // readable text.
        System.out.println(new String(update_res));


        ret = Hoofoo.skf.SKF_EncryptFinal(phKey.getValue(),cbc_final_res,cbc_final_res_len);
        if (ret != 0) {
            System.out.println("SKF_EncryptFinal ret=" + ret);
            System.exit(ret);
        }

        // The encrypt key is closed before the joined buffer is built; only the Java-side arrays
        // and length references are used after this point.
        ret = Hoofoo.skf.SKF_CloseHandle(phKey.getValue());

        // The ciphertext is the update output followed by the final output. For example, 16 bytes
        // from update and 0 from final give a 16-byte cbcData. The arraycopy offsets below depend
        // on reading both lengths after both calls.
        byte[] cbcData = new byte[update_res_len.getValue() + cbc_final_res_len.getValue()];

        // Equal to cbcData.length; kept in a local so the decrypt loop passes the same length each
        // pass.
        int cbcDatalen = update_res_len.getValue() + cbc_final_res_len.getValue();
        // The update output goes at offset 0.
        System.arraycopy(update_res, 0, cbcData, 0, update_res_len.getValue());
        // The final output is appended right after the update bytes, at offset update_res_len.
        System.arraycopy(cbc_final_res, 0, cbcData, update_res_len.getValue(), cbc_final_res_len.getValue());


        // Decrypt update capacity is one block, the same as the ciphertext built above when final
        // adds nothing.
        byte[] update_dec = new byte[16];
        IntByReference update_dec_len = new IntByReference();
        update_dec_len.setValue(16);



        // A fresh handle from the same key bytes, so decryption starts from its own initialised
        // state rather than the finished encrypt state.
        PointerByReference phKey1 = new PointerByReference();

        ret = Hoofoo.skf.SKF_SetSymmKey(hDev,"12345678123456781234567812345678".getBytes(),Define.SGD_SM4_CBC, phKey1);
        if (ret != 0) {
            System.out.println("SKF_SetSymmKey ret=" + ret);
            System.exit(ret);
        }



        // Reuses the same parameter struct as the encrypt side, so both use IVLen 0 and
        // PaddingType 0.
        ret = Hoofoo.skf.SKF_DecryptInit(phKey1.getValue(),paramSm4Cbc);
        if (ret != 0) {
            System.out.println("SKF_DecryptInit ret=" + ret);
            System.exit(ret);
        }


        // With times set to 1, as main passes, this is a single update; larger values feed the
        // same ciphertext again into the running decrypt state.
        for (int i = 0; i < times; i++) {
            ret = Hoofoo.skf.SKF_DecryptUpdate(phKey1.getValue(),cbcData,cbcDatalen,update_dec,update_dec_len);
            if (ret != 0) {
                System.out.println("SKF_DecryptUpdate ret=" + ret);
                System.exit(ret);
            }
        }
        // Shows the last update's plaintext bytes as platform-charset text.
        System.out.println(new String(update_dec));

        // Capacity for whatever DecryptFinal returns after the updates.
        byte[] cbc_final_dec = new byte[16];
        IntByReference cbc_final_dec_len = new IntByReference();
        cbc_final_dec_len.setValue(16);

        ret = Hoofoo.skf.SKF_DecryptFinal(phKey1.getValue(),cbc_final_dec,cbc_final_dec_len);
        if (ret != 0) {
            System.out.println("SKF_DecryptFinal ret=" + ret);
            System.exit(ret);
        }

        System.out.println(new String(cbc_final_dec));


        // ret is 0 here, because every earlier failure path has already exited.
        System.out.println("SKF_DecryptUpdate 成功！ret=" + ret );
        // The return code of this close is left in ret and not checked.
        ret = Hoofoo.skf.SKF_CloseHandle(phKey1.getValue());
    }

    /**
     * Lists device names into a 64-byte buffer; pulSize goes in as 64 and comes back as the length
     * the library reports.
     */
    public void Test_SKF_EnumDev(){
        byte[] nameList= new byte[64];
        IntByReference pulSize = new IntByReference();
        pulSize.setValue(64);

        ret = Hoofoo.skf.SKF_EnumDev(Define.TRUE,nameList,pulSize);
        if(ret != 0){
            System.out.println("SKF_EnumDev ret=" + ret);
            System.exit(ret);
        }

        System.out.println("\t" + "SKF_EnumDev succeed! \n");
        // Prints all 64 bytes as a String, so any NUL separators and trailing zero bytes are part
        // of the printed text.
        System.out.println("\t" + String.format("SKF_EnumDev:[%d]: %s \n", pulSize.getValue(), new String(nameList)));
    }

    /**
     * Sets the device label to the fixed text "test" on the connected device handle.
     */
    public void Test_SKF_SetLabal(Pointer hDev){
        ret = Hoofoo.skf.SKF_SetLabel(hDev,"test");
        if(ret != 0){
            System.out.println("SKF_SetLabel ret=" + ret);
            System.exit(ret);
        }

        System.out.println("\t" + "SKF_SetLabel succeed! \n");
    }

    /**
     * Fills a DEVINFO struct from the device; only the return code is checked, and no field is
     * read.
     */
    public void Test_SKF_GetDevInfo(Pointer hDev){
        DEVINFO  pDevInfo = new DEVINFO();

        ret = Hoofoo.skf.SKF_GetDevInfo(hDev,pDevInfo);
        if(ret != 0){
            System.out.println("SKF_GetDevInfo ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_GetDevInfo succeed! \n");
    }

    /**
     * Locks the device with the argument 100; main releases it with SKF_UnlockDev before
     * disconnecting.
     */
    public void  Test_SKF_LockDev(Pointer hDev){
        ret = Hoofoo.skf.SKF_LockDev(hDev,100);
        if(ret != 0){
            System.out.println("SKF_LockDev ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_LockDev succeed! \n");
    }

    /**
     * Authenticates to the device. It fetches a device random, encrypts it with SM4 ECB under a
     * fixed 16-byte key through SKFEX_SM4Enc, and hands the ciphertext back to SKF_DevAuth.
     */
    public void Test_SKF_DevAuth(Pointer hDev){
        byte[] pbRandom = new byte[16];
        byte[] encryptedData = new byte[64];
        IntByReference encryptedDataLen = new IntByReference();
        encryptedDataLen.setValue(64);

        // Asks for 8 random bytes into a 16-byte array, and 16 bytes are encrypted next. The
        // remaining bytes hold whatever the call leaves there, and Java starts them at zero.
        ret = Hoofoo.skf.SKF_GenRandom(hDev,pbRandom,8);
        if(ret != 0){
            System.out.println("SKF_GenRandom ret=" + ret);
            System.exit(ret);
        }

        // The key is the 16-byte ASCII string with no IV (null, length 0). encryptedDataLen enters
        // as the 64-byte capacity and returns the ciphertext length.
        ret = Hoofoo.skf.SKFEX_SM4Enc(Define.SGD_SM4_ECB,Define.TRUE,"1234567812345678".getBytes(),16,null,0,pbRandom, 16,encryptedData,encryptedDataLen);
        if(ret != 0){
            System.out.println("SKFEX_SM4Enc ret=" + ret);
            System.exit(ret);
        }

        // Passes the length the encrypt call reported, not the 64-byte capacity.
        ret = Hoofoo.skf.SKF_DevAuth(hDev,encryptedData,encryptedDataLen.getValue());
        if(ret != 0){
            System.out.println("SKF_DevAuth ret=" + ret);
            System.exit(ret);
        }

        System.out.println("\t" + "SKF_DevAuth succeed! \n");
    }

    /**
     * Runs the same authentication as Test_SKF_DevAuth, then sets the device auth key.
     * Authentication must succeed first, or the key change is refused with a nonzero code.
     */
    public void Test_SKF_ChangeDevAuthKey(Pointer hDev ){

        byte[] pbRandom = new byte[16];
        byte[] encryptedData = new byte[64];
        IntByReference encryptedDataLen = new IntByReference();
        encryptedDataLen.setValue(64);


        ret = Hoofoo.skf.SKF_GenRandom(hDev,pbRandom,8);
        if(ret != 0){
            System.out.println("SKF_GenRandom ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKFEX_SM4Enc(Define.SGD_SM4_ECB,Define.TRUE,"1234567812345678".getBytes(),16,null,0,pbRandom, 16,encryptedData,encryptedDataLen);
        if(ret != 0){
            System.out.println("SKFEX_SM4Enc ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKF_DevAuth(hDev,encryptedData,encryptedDataLen.getValue());
        if(ret != 0){
            System.out.println("SKF_DevAuth ret=" + ret);
            System.exit(ret);
        }

        // The new key is the same 16 bytes the authentication used. Test_SKF_CreateDelApplication,
        // which main runs later, authenticates with that key and would fail if a different one
        // were set here.
        ret = Hoofoo.skf.SKF_ChangeDevAuthKey(hDev,"1234567812345678".getBytes(),16);
        if(ret != 0){
            System.out.println("SKF_ChangeDevAuthKey ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_ChangeDevAuthKey succeed! \n");

    }

    /**
     * Authenticates to the device, then creates and deletes a throwaway application whose name
     * differs from the one the handle tests open. Creation needs the device authentication done
     * just before it.
     */
    public void Test_SKF_CreateDelApplication( Pointer hDev){
        byte[] pbRandom = new byte[16];
        byte[] encryptedData = new byte[64];
        IntByReference encryptedDataLen = new IntByReference();
        encryptedDataLen.setValue(64);

        ret = Hoofoo.skf.SKF_GenRandom(hDev,pbRandom,8);
        if(ret != 0){
            System.out.println("SKF_GenRandom ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKFEX_SM4Enc(Define.SGD_SM4_ECB,Define.TRUE,"1234567812345678".getBytes(),16,null,0,pbRandom, 16,encryptedData,encryptedDataLen);
        if(ret != 0){
            System.out.println("SKFEX_SM4Enc ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKF_DevAuth(hDev,encryptedData,encryptedDataLen.getValue());
        if(ret != 0){
            System.out.println("SKF_DevAuth ret=" + ret);
            System.exit(ret);
        }

        PointerByReference  phApplication = new PointerByReference();

        // Both PINs are "123456" with a retry limit of 5 each, and the create right is
        // Define.SECURE_NEVER_ACCOUNT. The opened handle lands in phApplication.
        ret = Hoofoo.skf.SKF_CreateApplication(hDev,"gomain_hf_test_app1","123456",5,"123456",5,Define.SECURE_NEVER_ACCOUNT,phApplication);
        if(ret != 0){
            System.out.println("SKF_CreateApplication ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_CreateApplication succeed! \n");

        // Deletes by name; a failed create has already exited, so this runs only after a
        // successful create.
        ret = Hoofoo.skf.SKF_DeleteApplication(hDev,"gomain_hf_test_app1");
        if(ret != 0){
            System.out.println("SKF_DeleteApplication ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_DeleteApplication succeed! \n");

    }

    /**
     * Lists application names into a 1024-byte buffer and prints the whole buffer, including any
     * NUL bytes.
     */
    public void Test_SKF_EnumApplication(Pointer hDev){
        byte[] szAppName =new byte[1024];

        IntByReference pulAppSize = new IntByReference();
        pulAppSize.setValue(1024);

        ret = Hoofoo.skf.SKF_EnumApplication(hDev,szAppName,pulAppSize);
        if(ret != 0){
            System.out.println("SKF_EnumApplication ret=" + ret);
            System.exit(ret);
        }

        System.out.println("\t" + "SKF_EnumApplication succeed! \n" + new String(szAppName));

    }

    /**
     * Opens the application made by Test_GenKeyPair, closes it, and opens it again. hApp therefore
     * holds a live handle on return, and main reads it into hApp for the PIN, file and container
     * tests.
     */
    public void Test_SKF_OpenCloseApplication(Pointer hDev, PointerByReference hApp){

        ret = Hoofoo.skf.SKF_OpenApplication(hDev,"gomain_hf_test_app",hApp);
        if(ret != 0){
            System.out.println("SKF_OpenApplication ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_OpenApplication succeed! \n");


        // The close uses the handle the first open stored in hApp; the reopen below overwrites
        // hApp with a new one.
        ret = Hoofoo.skf.SKF_CloseApplication(hApp.getValue());
        if(ret != 0){
            System.out.println("SKF_CloseApplication ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_CloseApplication succeed! \n");

        ret = Hoofoo.skf.SKF_OpenApplication(hDev,"gomain_hf_test_app",hApp);
        if(ret != 0){
            System.out.println("SKF_OpenApplication ret=" + ret);
            System.exit(ret);
        }

    }

    /**
     * Verifies the admin PIN "123456" on the open application; pulRetryCount receives the retry
     * count the library reports.
     */
    public void Test_SKF_VerifyPIN(Pointer hApp){
        IntByReference pulRetryCount = new IntByReference();

        ret = Hoofoo.skf.SKF_VerifyPIN(hApp,Define.ADMIN_TYPE,"123456",pulRetryCount);
        if(ret != 0){
            System.out.println("SKF_VerifyPIN ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_VerifyPIN succeed! \n");

    }

    /**
     * Verifies the admin PIN and then changes it from "123456" to the same value. The later PIN
     * calls in main go on verifying with "123456".
     */
    public void Test_SKF_ChangePIN(Pointer hApp) {
        IntByReference pulRetryCount = new IntByReference();
        IntByReference pulRetryCount1 = new IntByReference();

        ret = Hoofoo.skf.SKF_VerifyPIN(hApp,Define.ADMIN_TYPE,"123456",pulRetryCount);
        if(ret != 0){
            System.out.println("SKF_VerifyPIN ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKF_ChangePIN(hApp,Define.ADMIN_TYPE,"123456","123456",pulRetryCount1);
        if(ret != 0){
            System.out.println("SKF_ChangePIN ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_ChangePIN succeed! \n");
    }


    /**
     * Reads admin PIN data into three out references: maximum retries, remaining retries and the
     * default-PIN flag. None is printed.
     */
    public void Test_SKF_GetPINInfo(Pointer hApp){
        IntByReference pulMaxRetryCount = new IntByReference();
        IntByReference pulRemainRetryCount = new IntByReference();
        IntByReference pbDefaultPin = new IntByReference();

        ret = Hoofoo.skf.SKF_GetPINInfo(hApp,Define.ADMIN_TYPE,pulMaxRetryCount, pulRemainRetryCount,pbDefaultPin);
        if(ret != 0){
            System.out.println("SKF_GetPINInfo ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_GetPINInfo succeed! \n");
    }

    /**
     * Verifies the admin PIN, then calls SKF_UnblockPIN with "123456" for both string arguments.
     * The retry reference from the verify is reused as the out parameter.
     */
    public void Test_SKF_UnblockPIN(Pointer hApp){
        IntByReference pulRetryCount = new IntByReference();
        ret = Hoofoo.skf.SKF_VerifyPIN(hApp,Define.ADMIN_TYPE,"123456",pulRetryCount);
        if(ret != 0){
            System.out.println("SKF_VerifyPIN ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKF_UnblockPIN(hApp,"123456","123456",pulRetryCount);
        if(ret != 0){
            System.out.println("SKF_UnblockPIN ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_UnblockPIN succeed! \n");
    }

    /**
     * Creates a 1048576-byte (1024 * 1024) file with SECURE_ANYONE_ACCOUNT for both rights, then
     * deletes it. The next three tests reuse the name "test_file", so each must delete before the
     * next one creates it; a failure exits before the delete.
     */
    public void Test_SKF_CreateDeleteFile(Pointer hApp){
        ret = Hoofoo.skf.SKF_CreateFile(hApp,"test_file",(1024 * 1024),Define.SECURE_ANYONE_ACCOUNT,Define.SECURE_ANYONE_ACCOUNT);
        if(ret != 0){
            System.out.println("SKF_CreateFile ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_CreateFile succeed! \n");

        ret = Hoofoo.skf.SKF_DeleteFile(hApp,"test_file");
        if(ret != 0){
            System.out.println("SKF_DeleteFile ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_DeleteFile succeed! \n");

    }

    /**
     * Creates "test_file" so the listing has at least one entry, lists files into 64 bytes and
     * deletes the file.
     */
    public void Test_SKF_EnumFiles(Pointer hApp){
        byte[] szFileList = new byte[64];
        IntByReference pulFileSize = new IntByReference();
        pulFileSize.setValue(64);
        ret = Hoofoo.skf.SKF_CreateFile(hApp,"test_file",(1024 * 1024),Define.SECURE_ANYONE_ACCOUNT,Define.SECURE_ANYONE_ACCOUNT);
        if(ret != 0){
            System.out.println("SKF_CreateFile ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKF_EnumFiles(hApp,szFileList,pulFileSize);
        if(ret != 0){
            System.out.println("SKF_EnumFiles ret=" + ret);
            System.exit(ret);
        }

        System.out.println("\t" + "SKF_EnumFiles succeed! \n" +new String(szFileList));

        ret = Hoofoo.skf.SKF_DeleteFile(hApp,"test_file");
        if(ret != 0){
            System.out.println("SKF_DeleteFile ret=" + ret);
            System.exit(ret);
        }


    }
    /**
     * Creates "test_file", reads its attributes into a FILEATTRIBUTE struct, then deletes it. The
     * struct's fields are not printed.
     */
    public void Test_SKF_GetFileInfo(Pointer hApp){
        FILEATTRIBUTE pFileInfo = new FILEATTRIBUTE();
        ret = Hoofoo.skf.SKF_CreateFile(hApp,"test_file",(1024 * 1024),Define.SECURE_ANYONE_ACCOUNT,Define.SECURE_ANYONE_ACCOUNT);
        if(ret != 0){
            System.out.println("SKF_CreateFile ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKF_GetFileInfo(hApp,"test_file",pFileInfo);
        if(ret != 0){
            System.out.println("SKF_GetFileInfo ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKF_DeleteFile(hApp,"test_file");
        if(ret != 0){
            System.out.println("SKF_DeleteFile ret=" + ret);
            System.exit(ret);
        }

        System.out.println("\t" + "SKF_GetFileInfo succeed! \n");
    }

    /**
     * Writes 8 bytes at offset 0 and reads 8 bytes back into pbOutData. The bytes read are not
     * compared with those written.
     */
    public void Test_SKF_WriteReadFile(Pointer hApp){
        byte[] pbOutData = new byte[8];
        IntByReference pulOutLen = new IntByReference();
        pulOutLen.setValue(8);

        ret = Hoofoo.skf.SKF_CreateFile(hApp,"test_file",(1024 * 1024),Define.SECURE_ANYONE_ACCOUNT,Define.SECURE_ANYONE_ACCOUNT);
        if(ret != 0){
            System.out.println("SKF_CreateFile ret=" + ret);
            System.exit(ret);
        }

        // The length 8 matches the 8-byte ASCII string written.
        ret = Hoofoo.skf.SKF_WriteFile(hApp,"test_file",0,"12345678".getBytes(),8);
        if(ret != 0){
            System.out.println("SKF_WriteFile ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_WriteFile succeed! \n");

        // Offset 0 and length 8 request exactly what was written; pulOutLen enters as the 8-byte
        // capacity.
        ret = Hoofoo.skf.SKF_ReadFile(hApp,"test_file",0,8,pbOutData,pulOutLen);
        if(ret != 0){
            System.out.println("SKF_ReadFile ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_ReadFile succeed! \n");


        ret = Hoofoo.skf.SKF_DeleteFile(hApp,"test_file");
        if(ret != 0){
            System.out.println("SKF_DeleteFile ret=" + ret);
            System.exit(ret);
        }
    }

    /**
     * Verifies the user PIN, then creates and deletes a container whose name differs from the one
     * main opens.
     */
    public void Test_SKF_CreateDeleteContainer(Pointer hApp){
        PointerByReference phContainer = new PointerByReference();
        IntByReference pulRetryCount = new IntByReference();

        // Verifies the user PIN, where the other PIN tests verify the admin PIN.
        ret = Hoofoo.skf.SKF_VerifyPIN(hApp,Define.USER_TYPE,"123456",pulRetryCount);
        if(ret != 0){
            System.out.println("SKF_VerifyPIN ret=" + ret);
            System.exit(ret);
        }

        // Creating the container needs the user PIN verified just above; the handle lands in
        // phContainer.
        ret = Hoofoo.skf.SKF_CreateContainer(hApp,"gomain_hf_test_con1",phContainer);
        if(ret != 0){
            System.out.println("SKF_CreateContainer ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_CreateContainer succeed! \n");


        ret = Hoofoo.skf.SKF_DeleteContainer(hApp,"gomain_hf_test_con1");
        if(ret != 0){
            System.out.println("SKF_DeleteContainer ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_DeleteContainer succeed! \n");

    }

    /**
     * Lists container names into a 64-byte buffer and prints the buffer.
     */
    public void Test_SKF_EnumContainer(Pointer hApp){
        byte[] szContainerName = new byte[64];
        IntByReference pulConSize = new IntByReference();
        pulConSize.setValue(64);

        ret = Hoofoo.skf.SKF_EnumContainer(hApp,szContainerName,pulConSize);
        if(ret != 0){
            System.out.println("SKF_EnumContainer ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_EnumContainer succeed! \n"+new String(szContainerName));

    }

    /**
     * Opens the container made by Test_GenKeyPair, closes it, and opens it again. hCon holds a
     * live handle on return, and main reads it into hCon for the container tests.
     */
    public void Test_SKF_OpenCloseContainer(Pointer hApp,PointerByReference hCon){
        ret = Hoofoo.skf.SKF_OpenContainer(hApp,"gomain_hf_test_con",hCon);
        if(ret != 0){
            System.out.println("SKF_OpenContainer ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_OpenContainer succeed! \n");

        ret = Hoofoo.skf.SKF_CloseContainer(hCon.getValue());
        if(ret != 0){
            System.out.println("SKF_CloseContainer ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_CloseContainerr succeed! \n");

        ret = Hoofoo.skf.SKF_OpenContainer(hApp,"gomain_hf_test_con",hCon);
        if(ret != 0){
            System.out.println("SKF_OpenContainer ret=" + ret);
            System.exit(ret);
        }
    }

    /**
     * Reads the container type into an out reference; only the return code is checked.
     */
    public void Test_SKF_GetContainerType(  Pointer hCon){
        IntByReference pulContainerType = new IntByReference();
        ret = Hoofoo.skf.SKF_GetContainerType(hCon,pulContainerType);
        if(ret != 0){
            System.out.println("SKF_GetContainerType ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_GetContainerType succeed! \n");
    }

    /**
     * Imports a certificate given as Base64 text into the container under the Define.TRUE flag.
     * Base64 text is all ASCII, so the string's length() equals the byte count passed.
     */
    public void Test_SKF_ImportCertificate(Pointer hCon){
        ret=  Hoofoo.skf.SKF_ImportCertificate(hCon,Define.TRUE,
                "MIIC1TCCAnqgAwIBAgIIEQAAAE/S2NIwDAYIKoEcz1UBg3UFADCBhzELMAkGA1UEBhMCQ04xEDAOBgNVBAgMB0JlaUppbmcxEDAOBgNVBAcMB0JlaUppbmcxETAPBgNVBAoMCFNlY3VyaXR5MR8wHQYDVQQLDBZEZXZlbG9wbWVudCBEZXBhcnRtZW50MQ8wDQYDVQQtDAZBMDAxMDExDzANBgNVBAMMBkdvbWFpbjAeFw0yMzA2MjMxNTU5NTlaFw0yMzA4MjMxNjU4NTlaMDwxCzAJBgNVBAYTAkNOMQ0wCwYDVQQKDARUZXN0MQ8wDQYDVQQHDAYxMDAwMDAxDTALBgNVBAMMBHRlc3QwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAARypBy6PgF69jjE5iRcXn2Ml5Xh2dxwD5jdZg6KHMqUZvLHF9UY1o5tTHowJGPUrnj4O7b5IB0X2XZG73edto7go4IBFjCCARIwDgYDVR0PAQH/BAQDAgbAMAwGA1UdEwEB/wQCMAAwHQYDVR0OBBYEFClH7aaNnmyTY/NVuK1kwIWmvvwFMIGVBgNVHSMEgY0wgYqAFDK5MKLB6jBw/tXLLLjUzP32JhkvoW2kazBpMQswCQYDVQQGEwJDTjEQMA4GA1UECAwHQmVpSmluZzEQMA4GA1UEBwwHQmVpSmluZzERMA8GA1UECgwIU2VjdXJpdHkxDzANBgNVBAsMBkd1b0JhbjESMBAGA1UEAwwJR3VvQmFuIENBggMQAAAwOwYDVR0fBDQwMjAwoC6gLIYqaHR0cDovL3d3dy5nb21haW4uY29tLmNuL3Rlc3Q0Y2VydC9hbGwuY3JsMAwGCCqBHM9VAYN1BQADRwAwRAIgMioJAMpN1MefQsV3LXHF3UaexDwLBRJvqPrvPPjhzfgCIH/SsuOnJy6DBoDlhfVUwLzORJej0JsdXXrqmiLI0urY".getBytes(),//本地base64证书内容
                "MIIC1TCCAnqgAwIBAgIIEQAAAE/S2NIwDAYIKoEcz1UBg3UFADCBhzELMAkGA1UEBhMCQ04xEDAOBgNVBAgMB0JlaUppbmcxEDAOBgNVBAcMB0JlaUppbmcxETAPBgNVBAoMCFNlY3VyaXR5MR8wHQYDVQQLDBZEZXZlbG9wbWVudCBEZXBhcnRtZW50MQ8wDQYDVQQtDAZBMDAxMDExDzANBgNVBAMMBkdvbWFpbjAeFw0yMzA2MjMxNTU5NTlaFw0yMzA4MjMxNjU4NTlaMDwxCzAJBgNVBAYTAkNOMQ0wCwYDVQQKDARUZXN0MQ8wDQYDVQQHDAYxMDAwMDAxDTALBgNVBAMMBHRlc3QwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAARypBy6PgF69jjE5iRcXn2Ml5Xh2dxwD5jdZg6KHMqUZvLHF9UY1o5tTHowJGPUrnj4O7b5IB0X2XZG73edto7go4IBFjCCARIwDgYDVR0PAQH/BAQDAgbAMAwGA1UdEwEB/wQCMAAwHQYDVR0OBBYEFClH7aaNnmyTY/NVuK1kwIWmvvwFMIGVBgNVHSMEgY0wgYqAFDK5MKLB6jBw/tXLLLjUzP32JhkvoW2kazBpMQswCQYDVQQGEwJDTjEQMA4GA1UECAwHQmVpSmluZzEQMA4GA1UEBwwHQmVpSmluZzERMA8GA1UECgwIU2VjdXJpdHkxDzANBgNVBAsMBkd1b0JhbjESMBAGA1UEAwwJR3VvQmFuIENBggMQAAAwOwYDVR0fBDQwMjAwoC6gLIYqaHR0cDovL3d3dy5nb21haW4uY29tLmNuL3Rlc3Q0Y2VydC9hbGwuY3JsMAwGCCqBHM9VAYN1BQADRwAwRAIgMioJAMpN1MefQsV3LXHF3UaexDwLBRJvqPrvPPjhzfgCIH/SsuOnJy6DBoDlhfVUwLzORJej0JsdXXrqmiLI0urY".length());


        if(ret != 0){
            System.out.println("SKF_ImportCertificate ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_ImportCertificate succeed! \n");
    }

    /**
     * Exports the certificate under the same Define.TRUE flag into a 4096-byte buffer; ulCertLen
     * comes back as the certificate length.
     */
    public void Test_SKF_ExportCertificate(Pointer hCon){
        byte[] pbCert = new byte[4096];
        IntByReference ulCertLen = new IntByReference();
        ulCertLen.setValue(4096);

        ret = Hoofoo.skf.SKF_ExportCertificate(hCon,Define.TRUE,pbCert,ulCertLen);
        if(ret != 0){
            System.out.println("SKF_ExportCertificate ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_ExportCertificate succeed! \n");
    }

    /**
     * Requests 16 random bytes and prints them as hex.
     */
    public void Test_SKF_GenRandom(Pointer hDev){
        byte[] pbRandom = new byte[16];

        ret = Hoofoo.skf.SKF_GenRandom(hDev,pbRandom,16);
        if(ret != 0){
            System.out.println("SKF_GenRandom ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_GenRandom succeed! \n"+HexBin.encode(pbRandom));
    }

    /**
     * Generates an SM2 key pair in the container and converts the public key blob to Base64 with
     * the library's raw_to_b64_public_key helper.
     */
    public void Test_SKF_GenECCKeyPair(Pointer hCon) {
        ECCPUBLICKEYBLOB pBlob = new ECCPUBLICKEYBLOB();
        ret = Hoofoo.skf.SKF_GenECCKeyPair(hCon,Define.SGD_SM2_1,pBlob);

        if(ret != 0){
            System.out.println("SKF_GenECCKeyPair ret=" + ret);
            System.exit(ret);
        }

        PointerByReference b64_public_key = new PointerByReference();
        ret = Hoofoo.skf.raw_to_b64_public_key(pBlob,b64_public_key);
        if(ret != 0){
            System.out.println("raw_to_b64_public_key ret=" + ret);
            System.exit(ret);
        }

        // The helper returns a pointer to a native NUL-terminated string; getString(0) reads it
        // from offset 0.
        System.out.println(b64_public_key.getValue().getString(0));
        System.out.println("\t" + "SKF_GenECCKeyPair succeed! \n");
    }

    /**
     * Builds and imports an enveloped key pair. A fixed private key is decoded into a blob, and a
     * session key is exported under a freshly generated container key. The private key is
     * encrypted under that session key, and the envelope goes to SKF_ImportECCKeyPair. The public
     * key exported afterward is printed as Base64.
     */
    public void Test_SKF_ImportECCKeyPair(Pointer hCon){
        String  prik = "AAAAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAgZh8yQz1BXwtyqddH93KhLJIYvDK1zx/ZzSa5pm5KYM=";
        ECCPRIVATEKEYBLOB prik_blob= new ECCPRIVATEKEYBLOB();

        // Decodes the Base64 private key text into the ECCPRIVATEKEYBLOB struct; a nonzero code
        // prints only the number and exits.
        ret = Hoofoo.skf.b64_private_key_to_raw(prik,prik_blob);
        if(ret != 0) {
            System.out.println(ret);
            System.exit(ret);
        }

        // Envelope header: version 1, SM4 ECB as the symmetric algorithm and 128 key bits. These
        // must describe the session key used below to encrypt the private key.
        ENVELOPEDKEYBLOB pEnvelopedKeyBlob = new ENVELOPEDKEYBLOB();
        // Gives the Cipher field a 16-byte array before SKF_ECCExportSessionKey writes into
        // ECCCipherBlob.
        pEnvelopedKeyBlob.ECCCipherBlob.Cipher = new byte[16];
        pEnvelopedKeyBlob.Version = 1;
        pEnvelopedKeyBlob.ulSymmAlgID = Define.SGD_SM4_ECB;
        pEnvelopedKeyBlob.ulBits = 128;

        String  pubk = "AAABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAosC//MSzamBk+IYAxxcaZ7KToD6bv6PCjqLdSW0abscAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHSnqfI0qudyFyqf54kpzDK6o/zZw+v1rKNEPlTHs9Q";

        // Writes the decoded public key straight into the envelope's PubKey field, so no separate
        // copy is needed.
        ret = Hoofoo.skf.b64_public_key_to_raw(pubk,pEnvelopedKeyBlob.PubKey);
        if(ret != 0) {
            System.out.println(ret);
            System.exit(ret);
        }


        ECCPUBLICKEYBLOB pBlob = new ECCPUBLICKEYBLOB();


        // This freshly generated key pair's public blob is the one the session key is wrapped
        // under in the next call.
        ret = Hoofoo.skf.SKF_GenECCKeyPair(hCon,Define.SGD_SM2_1,pBlob);
        if(ret != 0){
            System.out.println("SKF_GenECCKeyPair ret=" + ret);
            System.exit(ret);
        }

        PointerByReference phSessionKey = new PointerByReference();
        // Exports an SM4 ECB session key. Its wrapped form is written into the envelope's
        // ECCCipherBlob, and a usable handle goes into phSessionKey for the encryption below.
        ret = Hoofoo.skf.SKF_ECCExportSessionKey(hCon,Define.SGD_SM4_ECB,pBlob,pEnvelopedKeyBlob.ECCCipherBlob,phSessionKey);

        if(ret != 0) {
            System.out.println(ret);
            System.exit(ret);
        }

        byte[] ivSm4Ecb = {
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61
        };

        // Copies 16 bytes into the IV and sets IVLen 16, although the key was created for ECB.
        BLOCKCIPHERPARAM.ByValue paramSm4Ecb = new BLOCKCIPHERPARAM.ByValue();
        System.arraycopy(ivSm4Ecb,0,paramSm4Ecb.IV,0,16);

        paramSm4Ecb.IVLen = 16;
        paramSm4Ecb.PaddingType = 0;
        paramSm4Ecb.FeedBitLen = 0;

        ret = Hoofoo.skf.SKF_EncryptInit(phSessionKey.getValue(),paramSm4Ecb);
        if(ret != 0) {
            System.out.println(ret);
            System.exit(ret);
        }

        // The 64 bytes of PrivateKey are encrypted. 64 is four whole 16-byte units, so with
        // PaddingType 0 the input length needs no padding and the 64-byte capacity matches.
        IntByReference pulEncryptedLen = new IntByReference();
        pulEncryptedLen.setValue(64);


        System.out.println("tmp :" + HexBin.encode(prik_blob.PrivateKey));

        // Encrypts the private key field straight into the envelope's cbEncryptedPriKey, so the
        // envelope is complete once this returns.
        ret = Hoofoo.skf.SKF_Encrypt(phSessionKey.getValue(),prik_blob.PrivateKey,64,pEnvelopedKeyBlob.cbEncryptedPriKey,pulEncryptedLen);

        if(ret != 0) {
            System.out.println(ret);
            System.exit(ret);
        }

        System.out.println("密文：" + HexBin.encode(pEnvelopedKeyBlob.cbEncryptedPriKey));



        // Imports the finished envelope: wrapped session key, encrypted private key and public key
        // together.
        ret = Hoofoo.skf.SKF_ImportECCKeyPair(hCon,pEnvelopedKeyBlob);
        if(ret != 0) {
            System.out.println(ret);
            System.exit(ret);
        }

        // 132 bytes, the size used wherever this code exports a container public key into a fixed
        // buffer.
        byte[] pbBlob = new byte[132];
        IntByReference pulBlobLen = new IntByReference();
        pulBlobLen.setValue(132);


        // Define.FALSE selects the public key exported here; Test_SKF_ImportSessionKey exports
        // with the same flag.
        ret=  Hoofoo.skf.SKF_ExportPublicKey(hCon,Define.FALSE,pbBlob,pulBlobLen);
        if(ret != 0) {
            System.out.println(ret);
            System.exit(ret);
        }

        // Encodes the whole 132-byte buffer, not just pulBlobLen bytes.
        System.out.println(Base64.getEncoder().encodeToString(pbBlob));

        System.out.println("\t" + "SKF_ImportECCKeyPair succeed! \n");
    }

    /**
     * Decodes a Base64 public key and exports an SM4 ECB session key wrapped under it into pData.
     * main passes the container public key exported with Define.TRUE and a new ECCCIPHERBLOB it
     * does not read again.
     */
    public void Test_SKF_ECCExportSessionKey(String pkdata,Pointer hCon,ECCCIPHERBLOB pData){
        ECCPUBLICKEYBLOB pBlob =new ECCPUBLICKEYBLOB();
        PointerByReference phSessionKey = new PointerByReference();

        // This local ret shadows the static field, so check and the field do not see this method's
        // results.
        int ret = Hoofoo.skf.b64_public_key_to_raw(pkdata,pBlob);
        if(ret != 0){
            System.out.println("b64_public_key_to_raw ret=" + ret);
            System.exit(ret);
        }
        // phSessionKey receives a session key handle that this method does not use further.
        ret = Hoofoo.skf.SKF_ECCExportSessionKey(hCon,Define.SGD_SM4_ECB,pBlob,pData,phSessionKey);
        if(ret != 0){
            System.out.println("SKF_ECCExportSessionKey ret=" + ret);
            System.exit(ret);
        }
    }

   /**
    * Encrypts 16 bytes with a fixed external public key and decrypts them with a fixed external
    * private key, both on the device. The decrypted bytes are printed, not compared.
    */
   public void Test_SKF_ExtECCDecrypt(Pointer hDev){

        String prik = "AAAAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAgZh8yQz1BXwtyqddH93KhLJIYvDK1zx/ZzSa5pm5KYM=";
        ECCPRIVATEKEYBLOB prik_blob = new ECCPRIVATEKEYBLOB();
        ECCPUBLICKEYBLOB pubk_blob = new ECCPUBLICKEYBLOB();
        ret = Hoofoo.skf.b64_private_key_to_raw(prik,prik_blob);
        if(ret != 0){
            System.out.println("b64_private_key_to_raw ret=" + ret);
            System.exit(ret);
        }
        String  pubk = "AAABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAosC//MSzamBk+IYAxxcaZ7KToD6bv6PCjqLdSW0abscAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHSnqfI0qudyFyqf54kpzDK6o/zZw+v1rKNEPlTHs9Q";
        ret = Hoofoo.skf.b64_public_key_to_raw(pubk,pubk_blob);
        if(ret != 0){
            System.out.println("b64_public_key_to_raw ret=" + ret);
            System.exit(ret);
        }


        ECCCIPHERBLOB pCipherText = new ECCCIPHERBLOB();
        byte[] pbPlainText = new byte[16];
        IntByReference pulPlainTextLen = new IntByReference();
        pulPlainTextLen.setValue(16);

        // Encrypts the 16-byte ASCII string; the ciphertext struct is filled in place.
        ret = Hoofoo.skf.SKF_ExtECCEncrypt(hDev,pubk_blob,"1234567812345678".getBytes(),16,pCipherText);
        if(ret != 0){
            System.out.println("SKF_ExtECCEncrypt ret=" + ret);
            System.exit(ret);
        }

        // pulPlainTextLen enters as the 16-byte capacity and comes back as the recovered length.
        ret = Hoofoo.skf.SKF_ExtECCDecrypt(hDev,prik_blob,pCipherText,pbPlainText,pulPlainTextLen);

        if(ret != 0){
            System.out.println("SKF_ExtECCDecrypt ret=" + ret);
            System.exit(ret);
        }

        System.out.println("\t" + "SKF_ExtECCDecrypt succeed! \n" + new String(pbPlainText) );


    }

    /**
     * Decodes fixed external keys and signs 32 bytes with the private key. The public key is
     * decoded but not used afterward.
     */
    public void Test_SKF_ExtECCSign(Pointer hDev){
       String prik = "AAAAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAgZh8yQz1BXwtyqddH93KhLJIYvDK1zx/ZzSa5pm5KYM=";
        ECCPRIVATEKEYBLOB prik_blob = new ECCPRIVATEKEYBLOB();
        ECCPUBLICKEYBLOB pubk_blob = new ECCPUBLICKEYBLOB();
        ret = Hoofoo.skf.b64_private_key_to_raw(prik,prik_blob);
        if(ret != 0){
            System.out.println("b64_private_key_to_raw ret=" + ret);
            System.exit(ret);
        }
        String  pubk = "AAABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAosC//MSzamBk+IYAxxcaZ7KToD6bv6PCjqLdSW0abscAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHSnqfI0qudyFyqf54kpzDK6o/zZw+v1rKNEPlTHs9Q";
        ret = Hoofoo.skf.b64_public_key_to_raw(pubk,pubk_blob);
        if(ret != 0){
            System.out.println("b64_public_key_to_raw ret=" + ret);
            System.exit(ret);
        }
        ECCSIGNATUREBLOB pSignature = new ECCSIGNATUREBLOB();
        // Signs the 32-byte ASCII string; the signature struct is filled but not checked.
        ret = Hoofoo.skf.SKF_ExtECCSign(hDev,prik_blob,"12345678123456781234567812345678".getBytes(),32,pSignature);
        if(ret != 0){
            System.out.println("SKF_ExtECCSign ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_ExtECCSign succeed! \n");
    }

    /**
     * Exports the container public key selected by Define.TRUE into a 256-byte buffer.
     */
    public void Test_SKF_ExportPublicKey(Pointer hCon){
        byte[] pbBlob = new byte[256];
        IntByReference pulBlobLen = new IntByReference();
        pulBlobLen.setValue(256);

        ret = Hoofoo.skf.SKF_ExportPublicKey(hCon,Define.TRUE,pbBlob,pulBlobLen);
        if(ret != 0){
            System.out.println("SKF_ExportPublicKey ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_ExportPublicKey succeed! \n");
    }

    /**
     * Round trip for a session key. It exports the container public key chosen by Define.FALSE,
     * wraps a new SM4 ECB session key under it, then imports that wrapped key back into the same
     * container. Both handles are then closed.
     */
    public void  Test_SKF_ImportSessionKey(  Pointer hCon){

        byte[] pbBlob = new byte[132];
        IntByReference pulBlobLen = new IntByReference();
        pulBlobLen.setValue(132);


        ECCCIPHERBLOB pData = new ECCCIPHERBLOB();

        PointerByReference phSessionKey = new PointerByReference();
        PointerByReference phSessionKey1 = new PointerByReference();

        // Fills up to 132 bytes; on failure the printed message names SKF_ImportECCKeyPair.
        ret=  Hoofoo.skf.SKF_ExportPublicKey(hCon,Define.FALSE,pbBlob,pulBlobLen);


        if(ret != 0){
            System.out.println("SKF_ImportECCKeyPair ret=" + ret);
            System.exit(ret);
        }




        ECCPUBLICKEYBLOB pBlob = new ECCPUBLICKEYBLOB();


        // Turns the raw export into Base64 and then back into an ECCPUBLICKEYBLOB through the
        // library helper, so the struct layout comes from that helper.
        ret = Hoofoo.skf.b64_public_key_to_raw(Base64.getEncoder().encodeToString(pbBlob),pBlob);

        if(ret != 0){
            System.out.println("b64_public_key_to_raw ret=" + ret);
            System.exit(ret);
        }

        // Writes the wrapped session key into pData and returns a handle for it in phSessionKey.
        ret = Hoofoo.skf.SKF_ECCExportSessionKey(hCon,Define.SGD_SM4_ECB,pBlob,pData,phSessionKey);

        if(ret != 0){
            System.out.println("SKF_ECCExportSessionKey ret=" + ret);
            System.exit(ret);
        }

        // The length passed is the cipher length reported in pData plus a fixed 164. This import
        // only works because the wrapping key's private half is in this same container.
        ret = Hoofoo.skf.SKF_ImportSessionKey(hCon,Define.SGD_SM4_ECB,pData,pData.CipherLen + 164,phSessionKey1);

        if(ret != 0){
            System.out.println("SKF_ImportSessionKey ret=" + ret);
            System.exit(ret);
        }

        System.out.println("\t" + "SKF_ImportSessionKey succeed! \n");

        // Both session key handles are closed, the exported one first.
        ret = Hoofoo.skf.SKF_CloseHandle(phSessionKey.getValue());
        if(ret != 0){
            System.out.println("SKF_CloseHandle ret=" + ret);
            System.exit(ret);
        }

        ret = Hoofoo.skf.SKF_CloseHandle(phSessionKey1.getValue());
        if(ret != 0){
            System.out.println("SKF_CloseHandle ret=" + ret);
            System.exit(ret);
        }
    }

    /**
     * Creates an SM4 CBC key handle from the 32-byte string and closes it at once.
     */
    public void  Test_SKF_SetSymmKey(Pointer hDev){

        PointerByReference phKey = new PointerByReference();

        ret = Hoofoo.skf.SKF_SetSymmKey(hDev,"12345678123456781234567812345678".getBytes(),Define.SGD_SM4_CBC,phKey);
        if(ret != 0){
            System.out.println("SKF_SetSymmKey ret=" + ret);
            System.exit(ret);
        }
        System.out.println("\t" + "SKF_SetSymmKey succeed! \n");

        ret = Hoofoo.skf.SKF_CloseHandle(phKey.getValue());
        if(ret != 0){
            System.out.println("SKF_CloseHandle ret=" + ret);
            System.exit(ret);
        }
    }

    /**
     * Encrypts 32 bytes with SM4 ECB in one SKF_Encrypt call and prints the ciphertext as hex.
     */
    public void  Test_SKF_Encrypt(Pointer hDev){
        PointerByReference phKey = new PointerByReference();

        // This test and Test_SKF_Decrypt pass SGD_SM4_ECB where the other symmetric tests pass
        // SGD_SM4_CBC.
        ret = Hoofoo.skf.SKF_SetSymmKey(hDev,"12345678123456781234567812345678".getBytes(),Define.SGD_SM4_ECB,phKey);
        if(ret != 0){
            System.out.println("SKF_SetSymmKey ret=" + ret);
            System.exit(ret);
        }
        byte[] iv = {
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61
        };

        // The IV is set to 16 bytes with IVLen 16 even though the key is ECB.
        BLOCKCIPHERPARAM.ByValue param = new BLOCKCIPHERPARAM.ByValue();
        System.arraycopy(iv,0,param.IV,0,16);
        param.IVLen = 16;
        param.PaddingType = 0;
        param.FeedBitLen = 0;

        ret = Hoofoo.skf.SKF_EncryptInit(phKey.getValue(),param);
        if(ret != 0){
            System.out.println("SKF_EncryptInit ret=" + ret);
            System.exit(ret);
        }

        // 32 bytes of capacity match the 32-byte input, two whole blocks, with PaddingType 0.
        byte[] pbEncryptedData = new byte[32];

        IntByReference pulEncryptedLen = new IntByReference();
        pulEncryptedLen.setValue(32);

        ret = Hoofoo.skf.SKF_Encrypt(phKey.getValue(),"12345678123456781234567812345678".getBytes(),32, pbEncryptedData, pulEncryptedLen);
        if(ret != 0){
            System.out.println("SKF_Encrypt ret=" + ret);
            System.exit(ret);
        }

        System.out.println(HexBin.encode(pbEncryptedData));
        System.out.println("\t" + "SKF_Encrypt succeed! \n");

        // The key handle is closed only after the ciphertext is printed.
        ret = Hoofoo.skf.SKF_CloseHandle(phKey.getValue());
        if(ret != 0){
            System.out.println("SKF_CloseHandle ret=" + ret);
            System.exit(ret);
        }

    }

    /**
     * Encrypts 32 bytes and decrypts them on the same key handle, then compares the result with
     * the plaintext.
     */
    public void  Test_SKF_Decrypt(Pointer hDev){
        PointerByReference phKey = new PointerByReference();

        ret = Hoofoo.skf.SKF_SetSymmKey(hDev,"12345678123456781234567812345678".getBytes(),Define.SGD_SM4_ECB,phKey);
        if(ret != 0){
            System.out.println("SKF_SetSymmKey ret=" + ret);
            System.exit(ret);
        }
        byte[] iv = {
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61
        };

        BLOCKCIPHERPARAM.ByValue param = new BLOCKCIPHERPARAM.ByValue();
        System.arraycopy(iv,0,param.IV,0,16);
        param.IVLen = 16;
        param.PaddingType = 0;
        param.FeedBitLen = 0;

        ret = Hoofoo.skf.SKF_EncryptInit(phKey.getValue(),param);
        if(ret != 0){
            System.out.println("SKF_EncryptInit ret=" + ret);
            System.exit(ret);
        }

        byte[] pbEncryptedData = new byte[32];

        IntByReference pulEncryptedLen = new IntByReference();
        pulEncryptedLen.setValue(32);

        ret = Hoofoo.skf.SKF_Encrypt(phKey.getValue(),"12345678123456781234567812345678".getBytes(),32, pbEncryptedData, pulEncryptedLen);
        if(ret != 0){
            System.out.println("SKF_Encrypt ret=" + ret);
            System.exit(ret);
        }

        // DecryptInit on the handle that just finished encrypting moves it to a decrypt operation
        // with the same parameter struct.
        ret = Hoofoo.skf.SKF_DecryptInit(phKey.getValue(),param);
        if(ret != 0){
            System.out.println("SKF_DecryptInit ret=" + ret);
            System.exit(ret);
        }

        byte[] pbData = new byte[32];

        IntByReference pulDataLen = new IntByReference();
        pulDataLen.setValue(32);
        // Feeds the ciphertext length that SKF_Encrypt reported, not the buffer size.
        ret = Hoofoo.skf.SKF_Decrypt(phKey.getValue(),pbEncryptedData,pulEncryptedLen.getValue(), pbData, pulDataLen);
        if(ret != 0){
            System.out.println("SKF_Decrypt ret=" + ret);
            System.exit(ret);
        }


        System.out.println("\t" + "SKF_Decrypt succeed! \n" + new String(pbData));

        ret = Hoofoo.skf.SKF_CloseHandle(phKey.getValue());
        if(ret != 0){
            System.out.println("SKF_CloseHandle ret=" + ret);
            System.exit(ret);
        }

        System.out.println(new String(pbData));

        // Arrays.equals compares every byte, so a 32-byte match is required. The Chinese text
        // printed means success when equal and failure otherwise; neither case exits.
        if (Arrays.equals(pbData, "12345678123456781234567812345678".getBytes())){
            System.out.println("成功成功成功成功");
        }else {
            System.out.println("失败失败失败失败");

        }
    }

    /**
     * Hashes 256 bytes with SM3 and prints the 32-byte digest as hex. Failures print the code and
     * return, so main continues.
     */
    public void  Test_SKF_Digest(Pointer hDev){
        PointerByReference  hHash = new PointerByReference();
        byte[] hashBag;
        IntByReference hashBagLen = new IntByReference();

        hashBag = new byte[256];
        hashBagLen.setValue(256);

        // Fills the bytes 0 through 255. The cast keeps the low 8 bits, so for example idx 200
        // stores the byte 0xC8.
        for(int idx = 0;idx<hashBagLen.getValue(); idx++)
        {
            hashBag[idx] = (byte) idx;
        }
        // Passes null for the public key and ID, with length 0, so the digest is a plain SM3 over
        // the input.
        ret = Hoofoo.skf.SKF_DigestInit(hDev,Define.SGD_SM3,null,null,0,hHash);
        if(ret != 0){
            System.out.println(ret);
            return;
        }

        byte [] hashRes = new byte[32];
        IntByReference hashResLen = new IntByReference();
        hashResLen.setValue(32);

        // One-shot digest on the handle from DigestInit; hashResLen comes back as the digest
        // length.
        ret = Hoofoo.skf.SKF_Digest(hHash.getValue(),hashBag,hashBagLen.getValue(),hashRes,hashResLen);
        if(ret != 0){
            System.out.println(ret);
            return;
        }

        System.out.println("\t" + "SKF_Digest succeed! \n" + HexBin.encode(hashRes));


    }

    /**
     * Computes an SM4 CBC MAC over 256 bytes with a fixed 16-byte key and prints the result as
     * hex. Both the MAC and key handles are closed before the return code is checked, so neither
     * path leaves them open.
     */
    public void Test_SKF_Mac(Pointer hDev) {
        byte[] res = new byte[32];
        IntByReference res_len = new IntByReference();
        res_len.setValue(res.length);

        byte[] macBag = new byte[256];
        IntByReference macBagLen = new IntByReference();
        macBagLen.setValue(256);

        for(int idx = 0;idx<macBagLen.getValue(); idx++)
        {
            macBag[idx] = (byte) idx;
        }


        // A 16-byte key holding the bytes 0x00 to 0x0F.
        byte[] symmKey =  new byte[]{0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E,0x0F};


        PointerByReference hKey = new PointerByReference();
        ret = Hoofoo.skf.SKF_SetSymmKey(hDev,symmKey,Define.SGD_SM4_CBC,hKey);
        if(ret != 0){
            System.out.println(ret);
            return;
        }

        byte[] iv = {
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61
        };
        // The plain (non-ByValue) struct is passed to SKF_MacInit.
        BLOCKCIPHERPARAM param = new BLOCKCIPHERPARAM();
        System.arraycopy(iv,0,param.IV,0,16);
        param.IVLen = 16;
        param.PaddingType = 0;
        param.FeedBitLen = 0;
        PointerByReference hMac = new PointerByReference();

        ret = Hoofoo.skf.SKF_MacInit(hKey.getValue(),param,hMac);
        if(ret != 0){
            System.out.println(ret);
            // On a failed MacInit only the key exists, so only the key handle is closed.
            Hoofoo.skf.SKF_CloseHandle(hKey.getValue());
            return;
        }
        // 256 bytes is 16 whole blocks, as PaddingType 0 needs.
        ret = Hoofoo.skf.SKF_Mac(hMac.getValue(),macBag,macBagLen.getValue(),res,res_len);
        Hoofoo.skf.SKF_CloseHandle(hMac.getValue());
        Hoofoo.skf.SKF_CloseHandle(hKey.getValue());
        if(ret != 0){
            System.out.println(ret);
            return;
        }

        System.out.println("\t" + "SKF_Mac succeed! \n" + HexBin.encode(res));
    }

    /**
     * Runs a one-shot MAC, then a second MAC over 16 bytes on a new MAC handle through MacUpdate
     * and MacFinal, and prints the second result. Failures print the code and return, and the key
     * and MAC handles stay open on those paths.
     */
    public void  Test_SKF_MacUpdate(Pointer hDev){


        byte[] res = new byte[32];
        IntByReference res_len = new IntByReference();
        res_len.setValue(res.length);

        byte[] macBag = new byte[256];
        IntByReference macBagLen = new IntByReference();
        macBagLen.setValue(256);

        for(int idx = 0;idx<macBagLen.getValue(); idx++)
        {
            macBag[idx] = (byte) idx;
        }


        byte[] symmKey =  new byte[]{0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E,0x0F};

        PointerByReference hKey = new PointerByReference();
        ret = Hoofoo.skf.SKF_SetSymmKey(hDev,symmKey,Define.SGD_SM4_CBC,hKey);
        if(ret != 0){
            System.out.println(ret);
            return;
        }

        byte[] iv = {
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,
                0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61
        };
        BLOCKCIPHERPARAM param = new BLOCKCIPHERPARAM();
        System.arraycopy(iv,0,param.IV,0,16);
        param.IVLen = 16;
        param.PaddingType = 0;
        param.FeedBitLen = 0;
        PointerByReference hMac = new PointerByReference();

        ret = Hoofoo.skf.SKF_MacInit(hKey.getValue(),param,hMac);
        if(ret != 0){
            System.out.println(ret);
            return;
        }
        // SKF_Mac ends the MAC operation on hMac, so MacUpdate and MacFinal run on a new one from
        // MacInit. res and res_len are reused, so MacFinal gets whatever length SKF_Mac left in
        // res_len.
        ret = Hoofoo.skf.SKF_Mac(hMac.getValue(),macBag,macBagLen.getValue(),res,res_len);
        if(ret != 0){
            System.out.println(ret);
            return;
        }

        // The spent MAC handle is closed before MacInit writes a new one into the same hMac
        // reference.
        Hoofoo.skf.SKF_CloseHandle(hMac.getValue());
        ret = Hoofoo.skf.SKF_MacInit(hKey.getValue(),param,hMac);
        if(ret != 0){
            System.out.println(ret);
            return;
        }

        byte[] macData = new byte[]{0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E,0x0F};


        // 16 bytes, one whole block, so MacFinal needs no padding.
        int macDataLen = macData.length;
        ret = Hoofoo.skf.SKF_MacUpdate(hMac.getValue(),macData,macDataLen);
        if(ret != 0){
            System.out.println(ret);
            return;
        }

        ret = Hoofoo.skf.SKF_MacFinal(hMac.getValue(),res,res_len);
        if(ret != 0){
            System.out.println(ret);
            return;
        }


        System.out.println("\t" + "SKF_Mac succeed! \n" + HexBin.encode(res));

        // The key handle is closed before the MAC handle.
        ret = Hoofoo.skf.SKF_CloseHandle(hKey.getValue());
        if(ret != 0){
            System.out.println(ret);
            return;
        }

        ret = Hoofoo.skf.SKF_CloseHandle(hMac.getValue());
        if(ret != 0){
            System.out.println(ret);
            return;
        }

    }
    /**
     * Generates key pairs in the container with SKFEX_GenerateKeyPairs, then derives a key-pair
     * bag with the password "123456" into a 10240-byte buffer and prints it as text.
     */
    public void Test_BaoTou(Pointer hCon){


        ret = Hoofoo.skf.SKFEX_GenerateKeyPairs(hCon);
        if(ret != 0){
            System.out.println("SKFEX_GenerateKeyPairs ret=" + ret);
            System.exit(ret);
        }


        byte[] keyPairsBag = new byte[10*1024];
        IntByReference keyPairsBagLen = new IntByReference();
        keyPairsBagLen.setValue(keyPairsBag.length);

        byte[] pks = new byte[132];
        IntByReference pksLen = new IntByReference();
        pksLen.setValue(pks.length);

        // The return code of this export is overwritten by the next call without being checked.
        ret=  Hoofoo.skf.SKF_ExportPublicKey(hCon,Define.FALSE,pks,pksLen);

        // keyPairsBagLen enters as 10240 and comes back as the bag length; the whole 10240-byte
        // buffer is printed anyway.
        ret = Hoofoo.skf.SKFEX_DeriveKeyPairs(hCon,"123456",keyPairsBag,keyPairsBagLen);
        if(ret != 0){
            System.out.println("SKFEX_GenerateKeyPairs ret=" + ret);
            System.exit(ret);
        }

        System.out.println(new String(keyPairsBag));




    }


    /**
     * Imports a fixed JSON bag with the password "123456". The bag's two members are a nested JSON
     * string and an enveloped blob in Base64. The text is ASCII, so length() equals the byte count
     * passed.
     */
    public void Test_BaoTou1(Pointer hCon) {
        String data = "{" +
                "\"signKey\":\"{\\\"KeyAuthData\\\":{\\\"KeyAuthProofBag\\\":{\\\"KeyAuthProof\\\":{\\\"KeyAttributes\\\":{\\\"Public\\\":{\\\"Version\\\":\\\"2.0\\\",\\\"RequestIdentifier\\\":\\\"6638ecb44f0baef32f57b18a60bb34bf\\\",\\\"Type\\\":0,\\\"Direction\\\":0,\\\"SourceUserName\\\":\\\"gomain_hf_test_app\\\",\\\"SourceUserID\\\":\\\"59bcca91fb394e4daf144070dd99e3d2\\\",\\\"SourceKeyName\\\":\\\"gomain_hf_test_con\\\",\\\"TargetUserName\\\":\\\"gomain_hf_test_app\\\",\\\"AuthPublicKey\\\":\\\"AAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA5uA1eLpLR7UFtzcYMl7LQ2CFL/SQPN7PJBnwnJ7SUwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAJM2t3F9nkjHnioM55jpFGv2c6SLIoMxjYqNQjzmMWmZ\\\",\\\"StartTime\\\":\\\"2023-06-02T19:12:53.7761624+08:00\\\",\\\"EndTime\\\":\\\"2122-06-02T19:12:53.7761624+08:00\\\",\\\"ValidNotBefore\\\":\\\"2023-06-02T19:12:53.7761624+08:00\\\",\\\"ValidNotAfter\\\":\\\"2122-06-02T19:12:53.7761624+08:00\\\"}},\\\"MacMethod\\\":{\\\"Algorithm\\\":\\\"sm4-gcm\\\",\\\"Parameters\\\":{\\\"Nonce\\\":\\\"/tHktY7InpjLxXin\\\",\\\"WrappedKey\\\":\\\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAkc1BCVNe/gGlIwwlSvzTTKIHkmZlTGJPOGXIvOlh83AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA5HdU2cSgcehUUgqsXK8EAJbwQw5/xC/wC5BRSo9vvAZjlJdPXnY3Jf0xMREByz7sYhvHIsr33DW/2B7gFO72bxAAAACPk4eAdkX/+3rtYKnW+L8f\\\"}},\\\"Mac\\\":\\\"yMYxhdKAARfyK27l1gQHOBIOdz7qrT4ruzOs+r9VdQfiQdTcI30IvPqnBsCD3VULXf2VecClt6+DNTatppjefkYhWw0=\\\"},\\\"SignMethod\\\":{\\\"Algorithm\\\":\\\"sm2-signing-with-sm3\\\",\\\"Parameters\\\":{}},\\\"Signature\\\":\\\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADwfLX83K2NVR6l/SQxXS2q0GwW3VRP2GWexAORfNowkgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA79+xxssyd+hYdwF5m5DktC7IIxt/1rxz/YZYTTq746E=\\\"},\\\"WrappedKey\\\":\\\"tYz32L/oeYlHDaRYYqfdY4Te9AKwIb7iC7cxZgMsdKc+b2CKlkKTGJJaRG3qNx5w4wh+D3H0m8XyR7+TiaeppafPkCeJ+vtEdmEvlYcoEyfNH9aUySuCnQy1Nia0MSKt\\\"},\\\"SignMethod\\\":{\\\"Algorithm\\\":\\\"sm2-signing-with-sm3\\\",\\\"Parameters\\\":{}},\\\"Signature\\\":\\\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACGqNu/AYcoqdDWrKjpeh6hCk937E3IBnc+9gRMP9jQsgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAL56pbTg6NZma8rpuYp85jXau9nmT2MVJhmHcezDgyE4=\\\"}\"," +
                "\"envelopedBlob\":\"AQAAAAEEAAAAAQAArIm63lIAJoHvr65gYzF2k6yJut5SACaB76+uYGMxdpMkZCsis0DAC6uoaeThn3Ecl5v+3GfreGg9rrqLDaxBMAABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAL5LlGLeyFAfvhfAggYKwjtWWGuj429RbUael55dU7ZJAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA9z+eCAkgsHtZ7KttxogeOkk+G31DHoYrBfnWn/sNhlQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAcAGO6MNWuxDJl/jk8Wf6JodSuchLkrvCRGYkDpD1WAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAALriNforOCzaf/13pmpQbMBk6vryo+lIyawTM25RkVQI5VYOljIsrLpamWRx9SwW6yMg9TfajiNepRFAjPxaTvIQAAAAsFpAz504W5difNlJn4VT/w==\"" +
                "}";
        ret = Hoofoo.skf.SKFEX_ImportKeyPairs(hCon, data.getBytes(), data.length(), "123456");
        if (ret != 0) {
            System.out.println("SKFEX_GenerateKeyPairs ret=" + ret);
            System.exit(ret);
        }

    }


    /**
     * Signs the 6-byte "123123" num times by application name, PIN and container name, with no
     * handle held. It uses the library's length-query-then-fill pattern.
     */
    public void Test_SignMix(int num) {
        int retCode = 0;
        int time =0;

        IntByReference sigLen = new IntByReference();


        // first call with a null buffer only queries the signature length
        retCode = Hoofoo.skf.SKFEX_ECCSignData_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con", 0, "123123".getBytes(), "123123".length(), null, sigLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ECCSignData_Mix1" + retCode );
            return;
        }

        // The signature buffer is sized from the queried length, and each loop call reuses it
        // along with sigLen.
        byte[] sig = new byte[sigLen.getValue()];

        while (time < num){
            retCode = Hoofoo.skf.SKFEX_ECCSignData_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con", 0, "123123".getBytes(), "123123".length(),sig, sigLen);
            if (retCode != 0) {
                System.out.println("SKFEX_ECCSignData_Mix2" + retCode );
                return;
            }
            time++;

        }

    }

    /**
     * Signs "123123" once, exports the public key selected by Define.TRUE, then verifies the
     * signature num times. The first argument 0 matches the one the sign call used.
     */
    public void Test_VerifyMix(int num){
        int retCode = 0;
        int time =0;
        IntByReference sigLen = new IntByReference();


        retCode = Hoofoo.skf.SKFEX_ECCSignData_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con", 0, "123123".getBytes(), "123123".length(), null, sigLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ECCSignData_Mix1" + retCode);
            return;
        }
        byte[] sig = new byte[sigLen.getValue()];
        retCode = Hoofoo.skf.SKFEX_ECCSignData_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con", 0, "123123".getBytes(), "123123".length(), sig, sigLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ECCSignData_Mix2" + retCode);
            return;
        }


        IntByReference pksLen = new IntByReference();

        // The null buffer asks only for the public key length, which is used to size pks on the
        // second call.
        retCode = Hoofoo.skf.SKFEX_ExportPublicKey_Mix("gomain_hf_test_app","gomain_hf_test_con",Define.TRUE,null,pksLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportPublicKey_Mix1" + retCode);
            return;
        }

        byte[] pks =new byte[pksLen.getValue()];
        retCode = Hoofoo.skf.SKFEX_ExportPublicKey_Mix("gomain_hf_test_app","gomain_hf_test_con",Define.TRUE,pks,pksLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportPublicKey_Mix2" + retCode);
            return;

        }

        while (time < num){
            // Passes the reported lengths, not the array sizes, for both the key and the
            // signature.
            retCode = Hoofoo.skf.SKFEX_ECCVerify_Mix(0,pks,pksLen.getValue(),"123123".getBytes(),"123123".length(),sig,sigLen.getValue());
            if (retCode != 0) {
                System.out.println("SKFEX_ECCVerify_Mix" + retCode );
                return;
            }

            time++;
        }

    }

    /**
     * Runs three passes of SKFEX_ExportSessionKey_Encrypt_Mix under the Define.FALSE public key.
     * The first pass, with both outputs null, reports the wrapped-key length. The second fills the
     * wrapped key and reports the ciphertext length. The loop then fills both num times.
     */
    public void Test_ExportEncrypt(int num){
        int retCode = 0;
        int time = 0;


        // ECB with IVLen 0 and PaddingType 0; the input must therefore be whole blocks.
        BLOCKCIPHERPARAM.ByValue paramSm4Ecb = new BLOCKCIPHERPARAM.ByValue();
        paramSm4Ecb.IVLen = 0;
        paramSm4Ecb.PaddingType = 0;
        paramSm4Ecb.FeedBitLen = 0;


        IntByReference cipherLen = new IntByReference();

        IntByReference encryptedLen = new IntByReference();

        // 1048576 zero bytes, which is 65536 whole 16-byte blocks, so no padding is needed.
        byte[] inData = new byte[1024*1024];

        IntByReference inDataLen = new IntByReference();
        inDataLen.setValue(inData.length);




        IntByReference pkeLen  = new IntByReference();
        retCode = Hoofoo.skf.SKFEX_ExportPublicKey_Mix("gomain_hf_test_app", "gomain_hf_test_con",Define.FALSE, null, pkeLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportPublicKey_Mix1" + retCode);
            return;
        }

        byte[] pke = new byte[pkeLen.getValue()];


        retCode = Hoofoo.skf.SKFEX_ExportPublicKey_Mix("gomain_hf_test_app", "gomain_hf_test_con",Define.FALSE, pke, pkeLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportPublicKey_Mix2" + retCode);
            return;
        }

        // With both output buffers null, this call only reports cipherLen (and encryptedLen) for
        // sizing.
        retCode = Hoofoo.skf.SKFEX_ExportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,pke,pkeLen.getValue(), null, cipherLen, inData, inDataLen.getValue(), null, encryptedLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix1" + retCode);
            return;

        }

        System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix1\t" + cipherLen.getValue());
        byte[] cipher = new byte[cipherLen.getValue()];


        // The wrapped-key buffer is now given; the encrypted-data buffer is still null, so this
        // pass sizes encrypted.
        retCode = Hoofoo.skf.SKFEX_ExportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,pke,pkeLen.getValue(), cipher, cipherLen, inData, inDataLen.getValue(), null, encryptedLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix2" + retCode);
            return;

        }
        System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix2\t" + retCode);

        byte[] encrypted = new byte[encryptedLen.getValue()];
        while (time < num){
            // Each pass writes the wrapped key into cipher and the ciphertext into encrypted,
            // overwriting the previous pass.
            retCode = Hoofoo.skf.SKFEX_ExportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,pke,pkeLen.getValue(), cipher, cipherLen, inData, inDataLen.getValue(), encrypted, encryptedLen);
            if (retCode != 0) {
                System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix3" + retCode);
                return;

            }
            System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix3\t" + retCode);
            time++;
        }

    }

    /**
     * Produces a wrapped session key with the same three export passes as Test_ExportEncrypt. It
     * then encrypts the 1 MiB input num times by importing that wrapped key through
     * SKFEX_ImportSessionKey_Encrypt_Mix.
     */
    public void Test_ImportEncrypt(int num){
        int retCode = 0;
        int time = 0;


        BLOCKCIPHERPARAM.ByValue paramSm4Ecb = new BLOCKCIPHERPARAM.ByValue();
        paramSm4Ecb.IVLen = 0;
        paramSm4Ecb.PaddingType = 0;
        paramSm4Ecb.FeedBitLen = 0;


        IntByReference cipherLen = new IntByReference();

        IntByReference encryptedLen = new IntByReference();

        byte[] inData = new byte[1024*1024];

        IntByReference inDataLen = new IntByReference();
        inDataLen.setValue(inData.length);




        IntByReference pkeLen  = new IntByReference();
        retCode = Hoofoo.skf.SKFEX_ExportPublicKey_Mix("gomain_hf_test_app", "gomain_hf_test_con",Define.FALSE, null, pkeLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportPublicKey_Mix1" + retCode);
            return;
        }

        byte[] pke = new byte[pkeLen.getValue()];


        retCode = Hoofoo.skf.SKFEX_ExportPublicKey_Mix("gomain_hf_test_app", "gomain_hf_test_con",Define.FALSE, pke, pkeLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportPublicKey_Mix2" + retCode);
            return;
        }

        retCode = Hoofoo.skf.SKFEX_ExportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,pke,pkeLen.getValue(), null, cipherLen, inData, inDataLen.getValue(), null, encryptedLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix1" + retCode);
            return;

        }

        System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix1\t" + cipherLen.getValue());
        byte[] cipher = new byte[cipherLen.getValue()];


        retCode = Hoofoo.skf.SKFEX_ExportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,pke,pkeLen.getValue(), cipher, cipherLen, inData, inDataLen.getValue(), null, encryptedLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix2" + retCode);
            return;

        }
        System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix2\t" + retCode);

        byte[] encrypted = new byte[encryptedLen.getValue()];
        retCode = Hoofoo.skf.SKFEX_ExportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,pke,pkeLen.getValue(), cipher, cipherLen, inData, inDataLen.getValue(), encrypted, encryptedLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix3" + retCode);
            return;

        }
        System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix3\t" + retCode);

        // The null output asks only for the length; encryptedLen is overwritten and then used to
        // size encrypted1.
        retCode = Hoofoo.skf.SKFEX_ImportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0, cipher, cipherLen.getValue(), inData, inDataLen.getValue(), null, encryptedLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ImportSessionKey_Encrypt_Mix1\t" + retCode);
            return;

        }

        byte[] encrypted1 = new byte[encryptedLen.getValue()];

        while (time < num){
            // Each pass passes the wrapped key from the export step, so all passes work under that
            // one session key.
            retCode = Hoofoo.skf.SKFEX_ImportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0, cipher, cipherLen.getValue(), inData, inDataLen.getValue(), encrypted1, encryptedLen);
            if (retCode != 0) {
                System.out.println("SKFEX_ImportSessionKey_Encrypt_Mix2\t" + retCode);
                return;

            }
            time++;
        }
        // Prints the last return code, which is 0 if the loop ran num times.
        System.out.println("SKFEX_ImportSessionKey_Encrypt_Mix3\t" + retCode);


    }

    /**
     * Produces a wrapped key and ciphertext with the three export passes, then decrypts the
     * ciphertext num times with SKFEX_Decrypt_Mix and prints the plaintext as text.
     */
    public void Test_ImportDecrypt(int num){
        int retCode = 0;
        int time = 0;




        BLOCKCIPHERPARAM.ByValue paramSm4Ecb = new BLOCKCIPHERPARAM.ByValue();
        paramSm4Ecb.IVLen = 0;
        paramSm4Ecb.PaddingType = 0;
        paramSm4Ecb.FeedBitLen = 0;


        IntByReference cipherLen = new IntByReference();

        IntByReference encryptedLen = new IntByReference();

        byte[] inData = new byte[1024*1024];

        IntByReference inDataLen = new IntByReference();
        inDataLen.setValue(inData.length);




        IntByReference pkeLen  = new IntByReference();
        retCode = Hoofoo.skf.SKFEX_ExportPublicKey_Mix("gomain_hf_test_app", "gomain_hf_test_con",Define.FALSE, null, pkeLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportPublicKey_Mix1" + retCode);
            return;
        }

        byte[] pke = new byte[pkeLen.getValue()];


        retCode = Hoofoo.skf.SKFEX_ExportPublicKey_Mix("gomain_hf_test_app", "gomain_hf_test_con",Define.FALSE, pke, pkeLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportPublicKey_Mix2" + retCode);
            return;
        }

        retCode = Hoofoo.skf.SKFEX_ExportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,pke,pkeLen.getValue(), null, cipherLen, inData, inDataLen.getValue(), null, encryptedLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix1" + retCode);
            return;

        }

        System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix1\t" + cipherLen.getValue());
        byte[] cipher = new byte[cipherLen.getValue()];


        retCode = Hoofoo.skf.SKFEX_ExportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,pke,pkeLen.getValue(), cipher, cipherLen, inData, inDataLen.getValue(), null, encryptedLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix2" + retCode);
            return;

        }
        System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix2\t" + retCode);

        byte[] encrypted = new byte[encryptedLen.getValue()];
        retCode = Hoofoo.skf.SKFEX_ExportSessionKey_Encrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,pke,pkeLen.getValue(), cipher, cipherLen, inData, inDataLen.getValue(), encrypted, encryptedLen);
        if (retCode != 0) {
            System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix3" + retCode);
            return;

        }
        System.out.println("SKFEX_ExportSessionKey_Encrypt_Mix3\t" + retCode);



        // The null output reports the plaintext length into inDataLen, replacing the 1048576 set
        // earlier.
        retCode  = Hoofoo.skf.SKFEX_Decrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,cipher,cipherLen.getValue(),encrypted,encryptedLen.getValue(),null,inDataLen);
        if(retCode != 0){
            System.out.println("SKFEX_Decrypt_Mix1\t" + retCode);
            return;
        }

        // Sized from the reported plaintext length, and reused on every decrypt pass.
        byte[] outData = new byte[inDataLen.getValue()];

        while (time < num){
            retCode  = Hoofoo.skf.SKFEX_Decrypt_Mix("gomain_hf_test_app", "123456", "gomain_hf_test_con",  Define.SGD_SM4_ECB, paramSm4Ecb, 0,cipher,cipherLen.getValue(),encrypted,encryptedLen.getValue(),outData,inDataLen);
            if(retCode != 0){
                System.out.println("SKFEX_Decrypt_Mix2\t" + retCode);
                return;
            }

            time++;
        }
        // Prints all of outData through the platform charset.
        System.out.println("SKFEX_Decrypt_Mix3\t" + new String(outData));




    }

    /**
     * Creates, by name, the application and container that the Mix tests and the open tests use.
     * It passes "123456" for both PIN strings, 5 for both counts and 0 for the key argument.
     */
    public void Test_GenKeyPair(){
        int retCode = Hoofoo.skf.SKFEX_GenerateKeyPairs_Mix("gomain_hf_test_app", "123456", 5, "gomain_hf_test_con", 5, 0,"123456");
        if(retCode != 0){
            System.out.println("SKFEX_GenerateKeyPairs_Mix"+ retCode);
            return;
        }
    }

    /**
     * Destroys, by application and container name, what Test_GenKeyPair set up. main calls it only
     * after closing the container and application handles.
     */
    public void Test_DesKeyPair(){
        int retCode = Hoofoo.skf.SKFEX_DestoryKeys_Mix("gomain_hf_test_app","123456","gomain_hf_test_con");
        if(retCode != 0){
            System.out.println("SKFEX_DestoryKeys_Mix"+ retCode);
            return;
        }
    }


    /**
     * Derives a key-pair bag into 10240 bytes and writes it to ./Keybag.txt, which
     * Test_ImportKeyPairs_Mix then reads.
     */
    public void Test_DeriveKeyPairs_Mix() throws IOException {

        byte[] keyPairsBag = new byte[10*1024];
        IntByReference keyPairsBagLen = new IntByReference();
        keyPairsBagLen.setValue(keyPairsBag.length);


        int retCode  = Hoofoo.skf.SKFEX_DeriveKeyPairs_Mix("gomain_hf_test_app","123456","gomain_hf_test_con","123456",keyPairsBag,keyPairsBagLen);
        if(retCode != 0){
            System.out.println("SKFEX_DeriveKeyPairs_Mix" + retCode);
            return;
        }

        File f1 = new File("./Keybag.txt");


        OutputStream out = null;
        BufferedWriter bw = null;
        // Writes only when the file already exists, and FileOutputStream truncates it first.
        // Otherwise a Chinese message is printed saying the file does not exist, and nothing is
        // saved.
        if (f1.exists()) {
           out = new FileOutputStream(f1);
           bw = new BufferedWriter(new OutputStreamWriter(out,"utf-8"));
           // Writes the first keyPairsBagLen characters of the decoded buffer, so the trailing
           // unused bytes of the 10240-byte buffer are not written.
           bw.write(new String(keyPairsBag),0,keyPairsBagLen.getValue());
           bw.flush();
           bw.close();


        } else {
            System.out.println("文件不存在");
        }

        System.out.println(new String(keyPairsBag));
    }

    /**
     * Reads ./Keybag.txt and imports it as a key-pair bag, recreating the application and
     * container with the same arguments as Test_GenKeyPair. A missing file raises an exception
     * that is caught and printed, and main continues.
     */
    public void Test_ImportKeyPairs_Mix() {

        try {
            InputStream is = new FileInputStream("./Keybag.txt");
            // available() on a local file stream gives its remaining size, and one read fills the
            // array from it.
            int iAvail = is.available();
            byte[] bytes = new byte[iAvail];
            is.read(bytes);


            ret = Hoofoo.skf.SKFEX_ImportKeyPairs_Mix("gomain_hf_test_app", "123456", 5, "gomain_hf_test_con", 5, 0,"123456",bytes,bytes.length,"123456");
            if(ret != 0){
                System.out.println("SKFEX_ImportKeyPairs_Mix ret=" + ret);
                System.exit(ret);
            }

            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports the public key selected by Define.TRUE into 256 bytes by name, without any handle.
     */
    public void Test_ExportKeyMix(){
        byte[] pbBlob = new byte[256];
        IntByReference pulBlobLen = new IntByReference();
        pulBlobLen.setValue(256);

        ret = Hoofoo.skf.SKFEX_ExportPublicKey_Mix("gomain_hf_test_app","gomain_hf_test_con",Define.TRUE, pbBlob, pulBlobLen);
        if(ret != 0){
            System.out.println("SKFEX_ExportPublicKey_Mix ret=" + ret);
            System.exit(ret);
        }
    }


    /**
     * Reads the static ret, so the caller must assign the call result to ret before calling this.
     */
    private static void check(String call) {
        if (ret != 0) {
            System.out.println(call + " ret=" + ret);
            System.exit(ret);
        }
    }

    /**
     * Runs the harness against the native library at args[0]. The Mix methods go first:
     * Test_GenKeyPair makes the application and container that the handle methods open.
     * Test_BaoTou1 is left out: its bag holds another device's keys, which only that device imports.
     */
    public static void main(String[] args) throws IOException {
        // Loads the native library from the path in args[0]; running with no argument throws
        // ArrayIndexOutOfBoundsException here.
        Hoofoo.init(args[0]);
        Functest f = new Functest();

        f.Test_GenKeyPair();
        f.Test_ExportKeyMix();
        f.Test_SignMix(2);
        f.Test_VerifyMix(2);
        f.Test_ExportEncrypt(2);
        f.Test_ImportEncrypt(2);
        f.Test_ImportDecrypt(2);
        f.Test_DeriveKeyPairs_Mix();
        f.Test_ImportKeyPairs_Mix();

        // Test_SKF_EnumDev does not return its list, so the names are fetched again here for the
        // connect.
        f.Test_SKF_EnumDev();
        byte[] nameList = new byte[64];
        // The IntByReference constructor sets the in-capacity to 64.
        ret = Hoofoo.skf.SKF_EnumDev(Define.TRUE, nameList, new IntByReference(nameList.length));
        check("SKF_EnumDev");
        PointerByReference phDev = new PointerByReference();
        // Splitting on NUL and taking element 0 keeps only the first device name; an empty list
        // gives an empty name and a failing connect.
        ret = Hoofoo.skf.SKF_ConnectDev(new String(nameList).split("\0")[0], phDev);
        check("SKF_ConnectDev");
        Pointer hDev = phDev.getValue();

        f.Test_SKF_GetDevInfo(hDev);
        f.Test_SKF_SetLabal(hDev);
        // The device stays locked until SKF_UnlockDev near the end.
        f.Test_SKF_LockDev(hDev);
        // Device authentication must come before the application create in
        // Test_SKF_CreateDelApplication. ChangeDevAuthKey keeps the same key so later
        // authentications still match.
        f.Test_SKF_DevAuth(hDev);
        f.Test_SKF_ChangeDevAuthKey(hDev);
        f.Test_SKF_GenRandom(hDev);
        f.Test_SKF_CreateDelApplication(hDev);
        f.Test_SKF_EnumApplication(hDev);

        PointerByReference phApp = new PointerByReference();
        f.Test_SKF_OpenCloseApplication(hDev, phApp);
        // Read after the test returns, because the test's last reopen leaves the live handle in
        // phApp.
        Pointer hApp = phApp.getValue();
        f.Test_SKF_VerifyPIN(hApp);
        f.Test_SKF_ChangePIN(hApp);
        f.Test_SKF_GetPINInfo(hApp);
        f.Test_SKF_UnblockPIN(hApp);
        f.Test_SKF_CreateDeleteFile(hApp);
        f.Test_SKF_EnumFiles(hApp);
        f.Test_SKF_GetFileInfo(hApp);
        f.Test_SKF_WriteReadFile(hApp);
        f.Test_SKF_CreateDeleteContainer(hApp);
        f.Test_SKF_EnumContainer(hApp);

        PointerByReference phCon = new PointerByReference();
        f.Test_SKF_OpenCloseContainer(hApp, phCon);
        // Same pattern as the application handle: the last reopen inside the test leaves the live
        // container handle here.
        Pointer hCon = phCon.getValue();
        f.Test_SKF_GetContainerType(hCon);
        f.Test_SKF_ImportCertificate(hCon);
        f.Test_SKF_ExportCertificate(hCon);
        f.Test_SKF_GenECCKeyPair(hCon);
        // Imports a key pair into the container, replacing what the earlier key generation put
        // there; the later export and session-key tests run against the result.
        f.Test_SKF_ImportECCKeyPair(hCon);
        f.Test_SKF_ExportPublicKey(hCon);
        byte[] pk = new byte[132];
        // Exports the Define.TRUE public key into 132 bytes to feed the session-key export test as
        // Base64.
        ret = Hoofoo.skf.SKF_ExportPublicKey(hCon, Define.TRUE, pk, new IntByReference(pk.length));
        check("SKF_ExportPublicKey");
        f.Test_SKF_ECCExportSessionKey(Base64.getEncoder().encodeToString(pk), hCon, new ECCCIPHERBLOB());
        f.Test_SKF_ImportSessionKey(hCon);
        f.Test_BaoTou(hCon);

        f.Test_SKF_ExtECCDecrypt(hDev);
        f.Test_SKF_ExtECCSign(hDev);
        f.Test_SKF_SetSymmKey(hDev);
        f.Test_SKF_Encrypt(hDev);
        f.Test_SKF_Decrypt(hDev);
        // The 1 makes the decrypt update run a single pass.
        f.Test_SKF_Decrypt_Updata(hDev, 1);
        f.Test_SKF_Digest(hDev);
        f.Test_SKF_Mac(hDev);
        f.Test_SKF_MacUpdate(hDev);

        // Handles are closed innermost first: container, then application. The name-based destroy
        // follows, then unlock and disconnect.
        ret = Hoofoo.skf.SKF_CloseContainer(hCon);
        check("SKF_CloseContainer");
        ret = Hoofoo.skf.SKF_CloseApplication(hApp);
        check("SKF_CloseApplication");
        f.Test_DesKeyPair();
        ret = Hoofoo.skf.SKF_UnlockDev(hDev);
        check("SKF_UnlockDev");
        ret = Hoofoo.skf.SKF_DisConnectDev(hDev);
        check("SKF_DisConnectDev");
        // ret is 0 here because check has just passed, so the process exits with status 0.
        System.exit(ret);
    }
}
