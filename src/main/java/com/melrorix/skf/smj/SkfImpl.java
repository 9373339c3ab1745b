/*
 * Declares the native functions that JNA binds by method name once Hoofoo.init loads the library,
 * so each name and parameter list must match an exported symbol. Every method returns the native
 * int status unchanged. Device, application, container, key, hash and MAC handles travel as opaque
 * Pointers, read from PointerByReference outputs such as phDev and passed back as a later call's
 * first argument. Byte arrays with IntByReference lengths carry variable-size output. The dao
 * Structure classes mirror fixed native records that JNA writes out before a call and reads back
 * after it.
 */
package com.melrorix.skf.smj;

import com.melrorix.skf.smj.dao.BLOCKCIPHERPARAM;
import com.melrorix.skf.smj.dao.DEVINFO;
import com.melrorix.skf.smj.dao.ECCCIPHERBLOB;
import com.melrorix.skf.smj.dao.ECCPRIVATEKEYBLOB;
import com.melrorix.skf.smj.dao.ECCPUBLICKEYBLOB;
import com.melrorix.skf.smj.dao.ECCSIGNATUREBLOB;
import com.melrorix.skf.smj.dao.ENVELOPEDKEYBLOB;
import com.melrorix.skf.smj.dao.FILEATTRIBUTE;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public interface SkfImpl extends Library {

    /**
     * The _Mix calls through SKFEX_ExportPublicKey_Mix take no handle Pointer. Keys are named by
     * String, and the user name and PIN, where present, are converted by JNA into NUL-terminated
     * native strings.
     */
    public int HoofooInit_Mix(String sUserName, String sUserPin);

    public int SKFEX_GenerateKeyPairs_Mix(String szUserName, String szUserPin, int ulKeyType, String szKeyName,
            int ulAlgId, int ulKeyBits, String szExtInfo);

    public int SKFEX_DestoryKeys_Mix(String szUserName, String szUserPin, String szKeyName);

    /**
     * pbSignature is a caller-sized array that JNA copies back after the call. pulSignatureLen is
     * the only channel for the signature length, so the array size alone does not tell how many
     * bytes hold it.
     */
    public int SKFEX_ECCSignData_Mix(String szUserName, String szUserPin, String szKeyName, int ulAlgId,
            byte[] pbData, int ulDataLen, byte[] pbSignature, IntByReference pulSignatureLen);

    /**
     * Unlike the other _Mix calls, this one takes no user name or PIN and has no output parameter,
     * so the int status is its whole result.
     */
    public int SKFEX_ECCVerify_Mix(int ulAlgId, byte[] pbPubKey, int ulPubKeyLen, byte[] pbData, int ulDataLen,
            byte[] pbSignature, int ulSignatureLen);

    /**
     * encryptParam is a ByValue struct, passed as a native value rather than a pointer.
     * pbSessionKey and pbEncryptedData are filled buffers whose lengths come back through the two
     * IntByReference arguments.
     */
    public int SKFEX_ExportSessionKey_Encrypt_Mix(String szUserName, String szUserPin, String szKeyName, int ulAlgId,
            BLOCKCIPHERPARAM.ByValue encryptParam, int ulSymmAlgId, byte[] pbPubKey, int ulPubKeyLen,
            byte[] pbSessionKey, IntByReference pulSessionKeyLen, byte[] pbData, int ulDataLen,
            byte[] pbEncryptedData, IntByReference pulEncryptedLen);

    public int SKFEX_ImportSessionKey_Encrypt_Mix(String szUserName, String szUserPin, String szKeyName, int ulAlgId,
            BLOCKCIPHERPARAM.ByValue encryptParam, int ulSymmAlgId, byte[] pbSessionKey, int ulSessionKeyLen,
            byte[] pbData, int ulDataLen, byte[] pbEncryptedData, IntByReference pulEncryptedLen);

    /**
     * pbEncryptedData and its int length go in, and pbData is the buffer whose length comes back
     * through pulDataLen.
     */
    public int SKFEX_Decrypt_Mix(String szUserName, String szUserPin, String szKeyName, int ulAlgId,
            BLOCKCIPHERPARAM.ByValue decryptParam, int ulSymmAlgId, byte[] pbSessionKey, int ulSessionKeyLen,
            byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, IntByReference pulDataLen);

    public int SKFEX_DeriveKeyPairs_Mix(String szUserName, String szUserPin, String szKeyName, String szDeriveInfo,
            byte[] pbPubKey, IntByReference pulPubKeyLen);

    public int SKFEX_ImportKeyPairs_Mix(String szUserName, String szUserPin, int ulKeyType, String szKeyName,
            int ulAlgId, int ulKeyBits, String szExtInfo, byte[] pbKeyPair, int ulKeyPairLen, String szPassword);

    public int SKFEX_ExportPublicKey_Mix(String szUserName, String szKeyName, int bSignFlag, byte[] pbBlob,
            IntByReference pulBlobLen);

    public int HoofooInit_WithoutServerInfo(String filePath);

    public int HoofooInit(String serverName, String serverPort);

    /**
     * bEncrypt is an int flag, not a boolean. The key, IV and data each go with an explicit
     * length, since JNA passes only an address for a byte array.
     */
    public int SKFEX_SM4Enc(int ulAlgId, int bEncrypt, byte[] pbKey, int ulKeyLen, byte[] pbIV, int ulIVLen,
            byte[] pbData, int ulDataLen, byte[] pbOutData, IntByReference pulOutLen);

    /**
     * JNA's default mapping sends the boolean parameters here as 32-bit native ints. pbAuthData is
     * the output buffer measured by pulAuthDataLen.
     */
    public int SKFEX_CreateKeyAuth(Pointer hApp, int ulDirection, boolean bSignFlag, String szUserName,
            String szKeyName, String szAuthName, boolean bExportFlag, int ulAlgId, int ulKeyBits, String szExtInfo,
            String szServerName, String szServerPort, byte[] pbAuthData, IntByReference pulAuthDataLen);

    public int SKFEX_ImportKeyAuth(Pointer hApp, String szKeyName, boolean bSignFlag, String szAuthData);

    public int SKFEX_GenerateKeyPairs(Pointer hContainer);

    public int SKFEX_DeriveKeyPairs(Pointer hContainer, String szDeriveInfo, byte[] pbPubKey,
            IntByReference pulPubKeyLen);

    public int SKFEX_ImportKeyPairs(Pointer hContainer, byte[] pbKeyPair, int ulKeyPairLen, String szPassword);

    /**
     * Device names arrive as raw bytes in szNameList rather than as a Java String, so the caller
     * decodes them using the size reported through pulSize.
     */
    public int SKF_EnumDev(int bPresent, byte[] szNameList, IntByReference pulSize);

    /**
     * phDev receives the device handle; getValue() yields the Pointer that the hDev parameters
     * below take.
     */
    public int SKF_ConnectDev(String sName, PointerByReference phDev);

    public int SKF_DisConnectDev(Pointer hDev);

    /**
     * devInfo goes by pointer: JNA writes its fields out before the call and reads them back
     * after, so the filled DEVINFO is visible on return.
     */
    public int SKF_GetDevInfo(Pointer hDev, DEVINFO devInfo);

    public int SKF_SetLabel(Pointer hDev, String szLabel);

    public int SKF_LockDev(Pointer hDev, int ulTimeOut);

    public int SKF_UnlockDev(Pointer hDev);

    public int SKF_ChangeDevAuthKey(Pointer hDev, byte[] pbKeyValue, int ulKeyLen);

    public int SKF_DevAuth(Pointer hDev, byte[] pbAuthData, int ulLen);

    public int SKF_ChangePIN(Pointer hApp, int ulPINType, String szOldPin, String szNewPin, IntByReference pulRetryCount);

    /**
     * All three outputs are IntByReference values, so pbDefaultPin yields a single int, not a byte
     * buffer.
     */
    public int SKF_GetPINInfo(Pointer hApp, int ulPINType, IntByReference pulMaxRetryCount,
            IntByReference pulRemainRetryCount, IntByReference pbDefaultPin);

    public int SKF_VerifyPIN(Pointer hApp, int ulPINType, String szPIN, IntByReference pulRetryCount);

    public int SKF_UnblockPIN(Pointer hApp, String szAdminPIN, String szNewUserPIN, IntByReference pulRetryCount);

    public int SKF_CreateApplication(Pointer hDev, String szAppName, String szAdminPin, int dwAdminPinRetryCount,
            String szUserPin, int dwUserPinRetryCount, int dwCreateFileRights, PointerByReference phApplication);

    public int SKF_EnumApplication(Pointer hDev, byte[] szAppName, IntByReference pulSize);

    public int SKF_DeleteApplication(Pointer hDev, String szAppName);

    public int SKF_OpenApplication(Pointer hDev, String szAppName, PointerByReference phApplication);

    public int SKF_CloseApplication(Pointer hApp);

    public int SKF_CreateFile(Pointer hApp, String szFileName, int ulFileSize, int dwReadRights, int dwWriteRights);

    public int SKF_DeleteFile(Pointer hApp, String szFileName);

    public int SKF_EnumFiles(Pointer hApp, byte[] szFileList, IntByReference pulSize);

    public int SKF_GetFileInfo(Pointer hApp, String szFileName, FILEATTRIBUTE fileAttr);

    public int SKF_ReadFile(Pointer hApp, String szFileName, int ulOffset, int ulSize, byte[] szOutData,
            IntByReference pulOutLen);

    /**
     * ulSize is passed apart from pbData, and JNA sends only the array address, so ulSize alone
     * tells the native side how many bytes to take.
     */
    public int SKF_WriteFile(Pointer hApp, String szFileName, int ulOffset, byte[] pbData, int ulSize);

    public int SKF_CreateContainer(Pointer hApp, String szContainerName, PointerByReference phContainer);

    public int SKF_DeleteContainer(Pointer hApp, String szContainerName);

    public int SKF_OpenContainer(Pointer hApp, String szContainerName, PointerByReference phContainer);

    public int SKF_CloseContainer(Pointer hContainer);

    public int SKF_EnumContainer(Pointer hApp, byte[] szContainerName, IntByReference pulSize);

    public int SKF_GetContainerType(Pointer hContainer, IntByReference pulContainerType);

    public int SKF_ImportCertificate(Pointer hContainer, int bSignFlag, byte[] pbCert, int ulCertLen);

    public int SKF_ExportCertificate(Pointer hContainer, int bSignFlag, byte[] pbCert, IntByReference pulCertLen);

    public int SKF_GenRandom(Pointer hDev, byte[] pbRandom, int ulRandomLen);

    /**
     * pBlob is an output Structure: after the call, JNA reads BitLen and both coordinate arrays
     * back from native memory.
     */
    public int SKF_GenECCKeyPair(Pointer hContainer, int ulAlgId, ECCPUBLICKEYBLOB pBlob);

    /**
     * ENVELOPEDKEYBLOB holds its public-key and cipher records inline, so the whole nested record
     * goes through one pointer.
     */
    public int SKF_ImportECCKeyPair(Pointer hContainer, ENVELOPEDKEYBLOB pBlob);

    public int SKF_ECCSignData(Pointer hContainer, byte[] pbData, int ulDataLen, ECCSIGNATUREBLOB pSignature);

    public int SKF_ECCVerify(Pointer hDev, ECCPUBLICKEYBLOB pBlob, byte[] pbData, int ulDataLen,
            ECCSIGNATUREBLOB pSignature);

    /**
     * pCipher is read back after the call, and phKey receives a key handle Pointer of the kind the
     * hKey parameters take.
     */
    public int SKF_ECCExportSessionKey(Pointer hContainer, int ulAlgId, ECCPUBLICKEYBLOB pBlob, ECCCIPHERBLOB pCipher,
            PointerByReference phKey);

    public int SKF_ExtECCEncrypt(Pointer hDev, ECCPUBLICKEYBLOB pBlob, byte[] pbPlainText, int ulPlainTextLen,
            ECCCIPHERBLOB pCipherText);

    public int SKF_ECCDecrypt(Pointer hContainer, ECCCIPHERBLOB pCipherText, byte[] pbData,
            IntByReference pulPlainTextLen);

    public int SKF_ExtECCDecrypt(Pointer hDev, ECCPRIVATEKEYBLOB pBlob, ECCCIPHERBLOB pCipherText, byte[] pbPlainText,
            IntByReference pulPlainTextLen);

    public int SKF_ExtECCSign(Pointer hDev, ECCPRIVATEKEYBLOB pBlob, byte[] pbData, int ulDataLen,
            ECCSIGNATUREBLOB pSignature);

    public int SKF_ExtECCVerify(Pointer hDev, ECCPUBLICKEYBLOB pBlob, byte[] pbData, int ulDataLen,
            ECCSIGNATUREBLOB pSignature);

    public int SKF_ExportPublicKey(Pointer hContainer, int bSignFlag, byte[] pbBlob, IntByReference pulBlobLen);

    public int SKF_ImportSessionKey(Pointer hContainer, int ulAlgId, ECCCIPHERBLOB pKey, int key_bits, PointerByReference phKey);

    public int SKF_SetSymmKey(Pointer hDev, byte[] pbKey, int ulAlgId, PointerByReference phKey);

    /**
     * EncryptParam must be a BLOCKCIPHERPARAM.ByValue because the record is passed by value.
     * SKF_MacInit takes the plain type, which JNA passes as a pointer.
     */
    public int SKF_EncryptInit(Pointer hKey, BLOCKCIPHERPARAM.ByValue EncryptParam);

    public int SKF_Encrypt(Pointer hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData,
            IntByReference pulEncryptedLen);

    public int SKF_EncryptUpdate(Pointer hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData,
            IntByReference pulEncryptedLen);

    public int SKF_EncryptFinal(Pointer hKey, byte[] pbEncryptedData, IntByReference pulEncryptedDataLen);

    public int SKF_DecryptInit(Pointer hKey, BLOCKCIPHERPARAM.ByValue DecryptParam);

    public int SKF_Decrypt(Pointer hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData,
            IntByReference pulDataLen);

    public int SKF_DecryptUpdate(Pointer hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData,
            IntByReference pulDataLen);

    public int SKF_DecryptFinal(Pointer hKey, byte[] pbDecryptedData, IntByReference pulDecryptedDataLen);

    /**
     * phHash receives the handle that the hHash parameters of the digest calls below take.
     */
    public int SKF_DigestInit(Pointer hDev, int ulAlgID, ECCPUBLICKEYBLOB pPubKey, byte[] pbID, int ulIDLen,
            PointerByReference phHash);

    public int SKF_Digest(Pointer hHash, byte[] pbData, int ulDataLen, byte[] pbHashData,
            IntByReference pulHashLen);

    public int SKF_DigestUpdate(Pointer hHash, byte[] pbData, int ulDataLen);

    public int SKF_DigestFinal(Pointer hHash, byte[] pHashData, IntByReference pulHashLen);

    /**
     * pMacParam is a plain BLOCKCIPHERPARAM, so JNA passes it by pointer and reads it back after
     * the call, unlike the ByValue parameters of the cipher calls.
     */
    public int SKF_MacInit(Pointer hKey, BLOCKCIPHERPARAM pMacParam, PointerByReference phMac);

    public int SKF_Mac(Pointer hMac, byte[] pbData, int ulDataLen, byte[] pbMacData, IntByReference pulMacDataLen);

    public int SKF_MacUpdate(Pointer hMac, byte[] pbData, int ulDataLen);

    public int SKF_MacFinal(Pointer hMac, byte[] pbMacData, IntByReference pulMacDataLen);

    public int SKF_CloseHandle(Pointer hHandle);

    /**
     * The *_to_raw helpers take a Java String and fill the given blob. The raw_to_* helpers take a
     * blob and return a Pointer through the PointerByReference instead of a Java String, so the
     * caller reads the result from native memory.
     */
    public int b64_public_key_to_raw(String pPubKey, ECCPUBLICKEYBLOB pBlob);

    public int raw_to_b64_public_key(ECCPUBLICKEYBLOB pBlob, PointerByReference ppPubKey);

    public int b64_private_key_to_raw(String pPrivKey, ECCPRIVATEKEYBLOB pBlob);

    public int raw_to_b64_private_key(ECCPRIVATEKEYBLOB pBlob, PointerByReference pPrivKey);

    public int b64_signature_to_raw(String pSignature, ECCSIGNATUREBLOB pBlob);

    public int raw_to_b64_signature(ECCSIGNATUREBLOB pBlob, PointerByReference ppSignature);

    public int b64_cipher_to_raw(String pCipher, ECCCIPHERBLOB pBlob);

    public int raw_to_b64_cipher(ECCCIPHERBLOB pBlob, PointerByReference ppCipher);

    public int raw_to_b64_envelop(ENVELOPEDKEYBLOB pBlob, PointerByReference pKey);

}
