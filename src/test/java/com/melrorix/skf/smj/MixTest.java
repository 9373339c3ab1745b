/*
 * Exercises the _Mix calls, which take an application name, its PIN and a container name instead
 * of handles. The tests check that their keys and results agree with the handle-based calls on the
 * same device. generate creates key pairs under PIN "123456", publicKeyMix exports one of them as
 * 132 bytes, and open reaches the same container through SKF_OpenApplication and
 * SKF_OpenContainer. Each test works under application names of its own on the shared device.
 */
package com.melrorix.skf.smj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrorix.skf.smj.dao.BLOCKCIPHERPARAM;
import com.melrorix.skf.smj.dao.Define;
import com.melrorix.skf.smj.dao.ECCPUBLICKEYBLOB;
import com.melrorix.skf.smj.dao.ECCSIGNATUREBLOB;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import org.junit.Test;

public class MixTest extends SkfCase {
    /**
     * 32 bytes, usable as a digest; the Mix signing test uses only its first 6 or 7 bytes.
     */
    static final byte[] DATA = "12345678123456781234567812345678".getBytes();

    static void generate(String user, String key) {
        assertEquals(0, skf.SKFEX_GenerateKeyPairs_Mix(user, "123456", 0, key, Define.SGD_SM2_1, 256, ""));
    }

    static byte[] publicKeyMix(String user, String key, int bSignFlag) {
        byte[] blob = new byte[132];
        assertEquals(0, skf.SKFEX_ExportPublicKey_Mix(user, key, bSignFlag, blob, new IntByReference(blob.length)));
        return blob;
    }

    /**
     * ph first receives the application handle, which the container call reads before its own
     * handle overwrites it.
     */
    static Pointer open(String app, String container) {
        PointerByReference ph = new PointerByReference();
        assertEquals(0, skf.SKF_OpenApplication(hDev, app, ph));
        assertEquals(0, skf.SKF_OpenContainer(ph.getValue(), container, ph));
        return ph.getValue();
    }

    @Test
    public void keyServiceInitChecksItsArguments() {
        // An empty host or a port of 65536 is refused. Without server info, an existing file is
        // accepted and a missing one gives 0x0A000004.
        assertEquals(0, skf.HoofooInit("localhost", "8443"));
        assertEquals(SAR_INVALIDPARAMERR, skf.HoofooInit("", "8443"));
        assertEquals(SAR_INVALIDPARAMERR, skf.HoofooInit("localhost", "65536"));
        assertEquals(0, skf.HoofooInit_WithoutServerInfo("pom.xml"));
        assertEquals(0x0A000004, skf.HoofooInit_WithoutServerInfo("no-such-file"));

        // The first call creates mx_init with user PIN "111111". A second call with another PIN is
        // refused, and the first PIN still verifies through the handle calls.
        assertEquals(0, skf.HoofooInit_Mix("mx_init", "111111"));
        assertEquals(SAR_PIN_INCORRECT, skf.HoofooInit_Mix("mx_init", "222222"));
        PointerByReference phApp = new PointerByReference();
        assertEquals(0, skf.SKF_OpenApplication(hDev, "mx_init", phApp));
        assertEquals(0, skf.SKF_VerifyPIN(phApp.getValue(), Define.USER_TYPE, "111111", new IntByReference()));
    }

    @Test
    public void keyPairsBagMovesBothPairs() {
        Pointer hApp = newApp("mx_bag");
        Pointer from = newContainer(hApp, "from");
        Pointer to = newContainer(hApp, "to");
        assertEquals(0, skf.SKFEX_GenerateKeyPairs(from));
        byte[] bag = new byte[4096];
        IntByReference len = new IntByReference(bag.length);
        // The bag is text that begins with a JSON signKey field. Importing it needs the same
        // secret, and afterwards both containers export the same signing and encryption public
        // keys.
        assertEquals(0, skf.SKFEX_DeriveKeyPairs(from, "secret", bag, len));
        assertTrue(new String(bag, 0, len.getValue()).startsWith("{\"signKey\":\""));
        assertEquals(SAR_INDATAERR, skf.SKFEX_ImportKeyPairs(to, bag, len.getValue(), "wrong"));
        assertEquals(0, skf.SKFEX_ImportKeyPairs(to, bag, len.getValue(), "secret"));
        assertArrayEquals(publicKey(from, Define.TRUE), publicKey(to, Define.TRUE));
        assertArrayEquals(publicKey(from, Define.FALSE), publicKey(to, Define.FALSE));
    }

    @Test
    public void keyAuthorisationMovesAKeyToAnotherApplication() {
        Pointer source = newApp("mx_auth_src");
        Pointer hCon = newContainer(source, "k");
        ECCPUBLICKEYBLOB sign = new ECCPUBLICKEYBLOB();
        byte[] auth = new byte[1024];
        IntByReference len = new IntByReference(auth.length);
        assertEquals(0, skf.SKF_GenECCKeyPair(hCon, Define.SGD_SM2_1, sign));
        // With the third argument false the call reports the key not found; with it true the same
        // request succeeds and writes the authorisation text into auth.
        assertEquals(SAR_KEYNOTFOUNTERR, skf.SKFEX_CreateKeyAuth(source, Define.SM2KEYAUTHDIRECTIONHORIZONTAL, false,
                "mx_auth_src", "k", "a", true, Define.SGD_SM2_1, 256, "", "localhost", "8443", auth, len));
        assertEquals(0, skf.SKFEX_CreateKeyAuth(source, Define.SM2KEYAUTHDIRECTIONHORIZONTAL, true,
                "mx_auth_src", "k", "a", true, Define.SGD_SM2_1, 256, "", "localhost", "8443", auth, len));

        Pointer target = newApp("mx_auth_dst");
        // The text, imported into another application, yields a container k2 whose signatures
        // verify under the source's signing public key, so the same private key arrived.
        assertEquals(0, skf.SKFEX_ImportKeyAuth(target, "k2", true, new String(auth, 0, len.getValue())));
        ECCSIGNATUREBLOB sig = new ECCSIGNATUREBLOB();
        assertEquals(0, skf.SKF_ECCSignData(open("mx_auth_dst", "k2"), DATA, 32, sig));
        assertEquals(0, skf.SKF_ECCVerify(hDev, sign, DATA, 32, sig));
    }

    @Test
    public void mixKeysAreTheHandlesKeysUntilDestroyed() {
        generate("mx_keys", "k");
        // A wrong PIN for an existing application is refused, even with zero algorithm and bit
        // length.
        assertEquals(SAR_PIN_INCORRECT, skf.SKFEX_GenerateKeyPairs_Mix("mx_keys", "000000", 0, "k", 0, 0, ""));
        Pointer hCon = open("mx_keys", "k");
        // The keys exported through the Mix call equal those exported through the container
        // handle.
        assertArrayEquals(publicKeyMix("mx_keys", "k", Define.TRUE), publicKey(hCon, Define.TRUE));
        assertArrayEquals(publicKeyMix("mx_keys", "k", Define.FALSE), publicKey(hCon, Define.FALSE));
        // Destroying the keys makes the Mix export report them missing and also invalidates the
        // handle opened before.
        assertEquals(0, skf.SKFEX_DestoryKeys_Mix("mx_keys", "123456", "k"));
        assertEquals(SAR_FILE_NOT_EXIST,
                skf.SKFEX_ExportPublicKey_Mix("mx_keys", "k", Define.TRUE, new byte[132], new IntByReference(132)));
        assertEquals(SAR_INVALIDHANDLEERR, skf.SKF_GetContainerType(hCon, new IntByReference()));
    }

    @Test
    public void mixSignatureVerifiesAndMatchesTheDigestCalls() {
        generate("mx_sign", "k");
        IntByReference sigLen = new IntByReference();
        // A null signature buffer only asks for the length, returned in sigLen. The 128-byte
        // signature then verifies over 6 bytes of DATA and fails over 7.
        assertEquals(0, skf.SKFEX_ECCSignData_Mix("mx_sign", "123456", "k", 0, DATA, 6, null, sigLen));
        byte[] sig = new byte[sigLen.getValue()];
        assertEquals(0, skf.SKFEX_ECCSignData_Mix("mx_sign", "123456", "k", 0, DATA, 6, sig, sigLen));
        byte[] pk = publicKeyMix("mx_sign", "k", Define.TRUE);
        assertEquals(0, skf.SKFEX_ECCVerify_Mix(0, pk, 132, DATA, 6, sig, 128));
        assertEquals(SAR_FAIL, skf.SKFEX_ECCVerify_Mix(0, pk, 132, DATA, 7, sig, 128));

        // SKF_DigestInit with the public key and no ID gives the e that was signed
        ECCPUBLICKEYBLOB pub = new ECCPUBLICKEYBLOB();
        // Both structs get their bytes through native memory and read(), so JNA's write of their
        // fields before the next call keeps those bytes.
        pub.getPointer().write(0, pk, 0, 132);
        pub.read();
        ECCSIGNATUREBLOB blob = new ECCSIGNATUREBLOB();
        blob.getPointer().write(0, sig, 0, 128);
        blob.read();
        PointerByReference phHash = new PointerByReference();
        byte[] e = new byte[32];
        assertEquals(0, skf.SKF_DigestInit(hDev, Define.SGD_SM3, pub, null, 0, phHash));
        assertEquals(0, skf.SKF_Digest(phHash.getValue(), DATA, 6, e, new IntByReference(32)));
        // The handle-based verify, given the 32-byte e, accepts the signature the Mix call made
        // over the raw 6 bytes.
        assertEquals(0, skf.SKF_ECCVerify(hDev, pub, e, 32, blob));
    }

    @Test
    public void mixEnvelopeDecryptsToTheData() {
        generate("mx_env", "k");
        byte[] pke = publicKeyMix("mx_env", "k", Define.FALSE);
        BLOCKCIPHERPARAM.ByValue param = new BLOCKCIPHERPARAM.ByValue();
        // Only padding 1 is set; the IV and its length keep Java's zero defaults.
        param.PaddingType = 1;
        byte[] data = "mix envelope data".getBytes();
        IntByReference keyLen = new IntByReference();
        IntByReference encLen = new IntByReference();
        // Null key and output buffers only ask for sizes: a 180-byte session key blob, and 32
        // bytes of ciphertext for the 17 bytes of data padded to two 16-byte blocks.
        assertEquals(0, skf.SKFEX_ExportSessionKey_Encrypt_Mix("mx_env", "123456", "k", Define.SGD_SM4_CBC, param, 0,
                pke, 132, null, keyLen, data, data.length, null, encLen));
        assertEquals(180, keyLen.getValue());
        assertEquals(32, encLen.getValue());
        byte[] sessionKey = new byte[180];
        byte[] enc = new byte[32];
        assertEquals(0, skf.SKFEX_ExportSessionKey_Encrypt_Mix("mx_env", "123456", "k", Define.SGD_SM4_CBC, param, 0,
                pke, 132, sessionKey, keyLen, data, data.length, enc, encLen));

        byte[] enc1 = new byte[32];
        // Importing the same session key blob and encrypting the same data with the same parameter
        // gives exactly the export call's ciphertext.
        assertEquals(0, skf.SKFEX_ImportSessionKey_Encrypt_Mix("mx_env", "123456", "k", Define.SGD_SM4_CBC, param, 0,
                sessionKey, 180, data, data.length, enc1, encLen));
        assertArrayEquals(enc, enc1);
        byte[] out = new byte[32];
        IntByReference outLen = new IntByReference(out.length);
        // Decryption takes the session key blob together with the ciphertext and returns the 17
        // original bytes, with their count in outLen.
        assertEquals(0, skf.SKFEX_Decrypt_Mix("mx_env", "123456", "k", Define.SGD_SM4_CBC, param, 0, sessionKey, 180,
                enc, 32, out, outLen));
        assertEquals("mix envelope data", new String(out, 0, outLen.getValue()));
    }

    @Test
    public void mixBagMovesKeysToAnotherUser() {
        generate("mx_bag1", "k");
        byte[] bag = new byte[4096];
        IntByReference len = new IntByReference(bag.length);
        assertEquals(0, skf.SKFEX_DeriveKeyPairs_Mix("mx_bag1", "123456", "k", "secret", bag, len));
        // Importing into another application, mx_bag2, with its own PIN needs the secret used at
        // derivation; the keys it receives equal those of mx_bag1.
        assertEquals(SAR_INDATAERR, skf.SKFEX_ImportKeyPairs_Mix("mx_bag2", "654321", 0, "k2", 0, 0, "", bag,
                len.getValue(), "wrong"));
        assertEquals(0, skf.SKFEX_ImportKeyPairs_Mix("mx_bag2", "654321", 0, "k2", 0, 0, "", bag, len.getValue(),
                "secret"));
        assertArrayEquals(publicKeyMix("mx_bag1", "k", Define.TRUE), publicKeyMix("mx_bag2", "k2", Define.TRUE));
        assertArrayEquals(publicKeyMix("mx_bag1", "k", Define.FALSE), publicKeyMix("mx_bag2", "k2", Define.FALSE));
    }
}
