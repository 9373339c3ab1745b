/*
 * Exercises the library's cryptographic calls on the shared device handle: container key pairs,
 * session keys, external keys, SM4, digests, MACs and the Base64 blob converters. Small static
 * helpers build blobs from the fixed key pair texts, make symmetric key handles and run one-shot
 * Encrypt or Decrypt. Each helper asserts a zero return, so a failing call stops the test where it
 * happens. A key handle needs EncryptInit or DecryptInit with a cipher parameter before it is
 * used, and the tests call Init again before each new operation on a reused key. Tests that need
 * containers create applications under names of their own.
 */
package com.melrorix.skf.smj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melrorix.skf.smj.dao.BLOCKCIPHERPARAM;
import com.melrorix.skf.smj.dao.Define;
import com.melrorix.skf.smj.dao.ECCCIPHERBLOB;
import com.melrorix.skf.smj.dao.ECCPRIVATEKEYBLOB;
import com.melrorix.skf.smj.dao.ECCPUBLICKEYBLOB;
import com.melrorix.skf.smj.dao.ECCSIGNATUREBLOB;
import com.melrorix.skf.smj.dao.ENVELOPEDKEYBLOB;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import org.junit.Test;

public class CryptoTest extends SkfCase {
    /** The external key pair that Functest uses. */
    static final String PRIK = "AAAAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAgZh8yQz1BXwtyqddH93KhLJIYvDK1zx/ZzSa5pm5KYM=";
    static final String PUBK = "AAABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAosC//MSzamBk+IYAxxcaZ7KToD6bv6PCjqLdSW0abscAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHSnqfI0qudyFyqf54kpzDK6o/zZw+v1rKNEPlTHs9Q";
    /**
     * 32 bytes, so it fills two SM4 blocks exactly and also serves as a ready 32-byte digest for
     * the sign and verify calls.
     */
    static final byte[] DATA = "abcdefghijklmnopqrstuvwxyz012345".getBytes();

    /**
     * The assert makes a parse failure stop the caller instead of passing on an empty blob.
     */
    static ECCPUBLICKEYBLOB pub() {
        ECCPUBLICKEYBLOB blob = new ECCPUBLICKEYBLOB();
        assertEquals(0, skf.b64_public_key_to_raw(PUBK, blob));
        return blob;
    }

    static ECCPRIVATEKEYBLOB prik() {
        ECCPRIVATEKEYBLOB blob = new ECCPRIVATEKEYBLOB();
        assertEquals(0, skf.b64_private_key_to_raw(PRIK, blob));
        return blob;
    }

    /**
     * Returns the handle that SKF_SetSymmKey writes into phKey; the key still needs EncryptInit or
     * DecryptInit before use.
     */
    static Pointer key(byte[] key, int algId) {
        PointerByReference phKey = new PointerByReference();
        assertEquals(0, skf.SKF_SetSymmKey(hDev, key, algId, phKey));
        return phKey.getValue();
    }

    /**
     * Every parameter carries the same 16-byte IV of 'a' bytes, so two handles with the same key
     * and padding produce the same ciphertext. Padding 0 needs input in whole 16-byte blocks;
     * padding 1 pads, so the 32 bytes of DATA become 48.
     */
    static BLOCKCIPHERPARAM.ByValue param(int padding) {
        BLOCKCIPHERPARAM.ByValue param = new BLOCKCIPHERPARAM.ByValue();
        Arrays.fill(param.IV, 0, 16, (byte) 'a');
        param.IVLen = 16;
        param.PaddingType = padding;
        return param;
    }

    /**
     * The output buffer has room for one extra block of padding. len goes in as that capacity and
     * comes back as the count written, which sets the length of the returned copy; for DATA with
     * padding 1 all 48 bytes are used.
     */
    static byte[] encrypt(Pointer hKey, byte[] data) {
        byte[] out = new byte[data.length + 16];
        IntByReference len = new IntByReference(out.length);
        assertEquals(0, skf.SKF_Encrypt(hKey, data, data.length, out, len));
        return Arrays.copyOf(out, len.getValue());
    }

    /**
     * A buffer of the input length is enough here, and the copy is cut to the length the call
     * reports, so padding is dropped: the 48-byte SM4 answer decrypts to the 32 bytes of DATA.
     */
    static byte[] decrypt(Pointer hKey, byte[] data) {
        byte[] out = new byte[data.length];
        IntByReference len = new IntByReference(out.length);
        assertEquals(0, skf.SKF_Decrypt(hKey, data, data.length, out, len));
        return Arrays.copyOf(out, len.getValue());
    }

    /**
     * Formats only the first len bytes, the count the library reported, and ignores the rest of a
     * larger buffer.
     */
    static String hex(byte[] data, IntByReference len) {
        return HexFormat.of().formatHex(data, 0, len.getValue());
    }

    @Test
    public void keyPairsAreGeneratedImportedAndExported() {
        Pointer hCon = newContainer(newApp("cr_keys"), "c");
        ECCPUBLICKEYBLOB sign = new ECCPUBLICKEYBLOB();
        ENVELOPEDKEYBLOB env = new ENVELOPEDKEYBLOB();
        // Gives the envelope's Cipher field 16 bytes, the CipherLen an SM4 session key export
        // produces.
        env.ECCCipherBlob.Cipher = new byte[16];
        // Only SGD_SM2_1 is accepted for generation, and an envelope is refused until the
        // container has a signing key.
        assertEquals(SAR_NOTSUPPORTYETERR, skf.SKF_GenECCKeyPair(hCon, Define.SGD_SM2_3, sign));
        assertEquals(SAR_KEYNOTFOUNTERR, skf.SKF_ImportECCKeyPair(hCon, env));
        assertEquals(0, skf.SKF_GenECCKeyPair(hCon, Define.SGD_SM2_1, sign));
        // The blob filled by generation must equal, byte for byte, the 132-byte signing public key
        // that the container exports.
        assertArrayEquals(sign.getPointer().getByteArray(0, 132), publicKey(hCon, Define.TRUE));

        // The envelope as Test_SKF_ImportECCKeyPair makes it: a session key to the sign key
        // encrypts the private key field.
        PointerByReference phKey = new PointerByReference();
        assertEquals(0, skf.SKF_ECCExportSessionKey(hCon, Define.SGD_SM4_ECB, sign, env.ECCCipherBlob, phKey));
        assertEquals(0, skf.SKF_EncryptInit(phKey.getValue(), param(0)));
        // ECB with no padding over the private key field; the first 64 bytes of the result become
        // the envelope's encrypted private key.
        System.arraycopy(encrypt(phKey.getValue(), prik().PrivateKey), 0, env.cbEncryptedPriKey, 0, 64);
        // Names the algorithm of the session key above, the one that encrypted cbEncryptedPriKey.
        env.ulSymmAlgID = Define.SGD_SM4_ECB;
        assertEquals(0, skf.b64_public_key_to_raw(PUBK, env.PubKey));
        assertEquals(0, skf.SKF_ImportECCKeyPair(hCon, env));
        // The import stores PUBK as the encryption public key. Only bytes 4 to 131 are compared,
        // so the first four bytes of the two blobs may differ.
        assertArrayEquals(Arrays.copyOfRange(Base64.getDecoder().decode(PUBK), 4, 132),
                Arrays.copyOfRange(publicKey(hCon, Define.FALSE), 4, 132));

        // Encrypting to PUBK and decrypting inside the container shows that the imported private
        // key pairs with that public key.
        ECCCIPHERBLOB cipher = new ECCCIPHERBLOB();
        assertEquals(0, skf.SKF_ExtECCEncrypt(hDev, pub(), DATA, DATA.length, cipher));
        byte[] plain = new byte[64];
        IntByReference len = new IntByReference(plain.length);
        assertEquals(0, skf.SKF_ECCDecrypt(hCon, cipher, plain, len));
        assertArrayEquals(DATA, Arrays.copyOf(plain, len.getValue()));
    }

    @Test
    public void containerSignatureVerifiesUntilTheDataChanges() {
        Pointer hCon = newContainer(newApp("cr_sign"), "c");
        ECCPUBLICKEYBLOB sign = new ECCPUBLICKEYBLOB();
        ECCSIGNATUREBLOB sig = new ECCSIGNATUREBLOB();
        // A copy, so flipping its first bit later leaves DATA unchanged for the other tests.
        byte[] digest = DATA.clone();
        // Signing fails while the container has no key; once it has one, a digest length of 31 is
        // refused and 32 is accepted.
        assertEquals(SAR_KEYNOTFOUNTERR, skf.SKF_ECCSignData(hCon, digest, 32, sig));
        assertEquals(0, skf.SKF_GenECCKeyPair(hCon, Define.SGD_SM2_1, sign));
        assertEquals(SAR_INDATALENERR, skf.SKF_ECCSignData(hCon, digest, 31, sig));
        assertEquals(0, skf.SKF_ECCSignData(hCon, digest, 32, sig));
        assertEquals(0, skf.SKF_ECCVerify(hDev, sign, digest, 32, sig));
        // One changed bit of the digest must make the same signature fail.
        digest[0] ^= 1;
        assertEquals(SAR_FAIL, skf.SKF_ECCVerify(hDev, sign, digest, 32, sig));
    }

    @Test
    public void sessionKeyImportedByTheEncryptionKeyDecrypts() {
        Pointer hApp = newApp("cr_session");
        Pointer sender = newContainer(hApp, "sender");
        Pointer receiver = newContainer(hApp, "receiver");
        ECCPUBLICKEYBLOB encPub = new ECCPUBLICKEYBLOB();
        ECCCIPHERBLOB cipher = new ECCCIPHERBLOB();
        PointerByReference phKey = new PointerByReference();
        PointerByReference phKey1 = new PointerByReference();
        // Before the receiver has key pairs, the import finds no key to decrypt with.
        assertEquals(SAR_KEYNOTFOUNTERR, skf.SKF_ImportSessionKey(receiver, Define.SGD_SM4_CBC, cipher, 0, phKey1));
        assertEquals(0, skf.SKFEX_GenerateKeyPairs(receiver));
        // Writes the exported key into the struct's native memory. read() then copies it into the
        // Java fields, so JNA's write of those fields before the next native call puts the same
        // key back instead of the defaults.
        encPub.getPointer().write(0, publicKey(receiver, Define.FALSE), 0, 132);
        encPub.read();

        // The sender makes a fresh session key, returns its handle in phKey and its encryption
        // under encPub in cipher; the receiver recovers a key handle into phKey1 from that cipher.
        assertEquals(0, skf.SKF_ECCExportSessionKey(sender, Define.SGD_SM4_CBC, encPub, cipher, phKey));
        assertEquals(16, cipher.CipherLen);
        assertEquals(0, skf.SKF_ImportSessionKey(receiver, Define.SGD_SM4_CBC, cipher, 0, phKey1));
        assertEquals(0, skf.SKF_EncryptInit(phKey.getValue(), param(1)));
        assertEquals(0, skf.SKF_DecryptInit(phKey1.getValue(), param(1)));
        // The receiver's handle must turn the sender's ciphertext back into DATA, which holds only
        // if both handles carry the same key.
        assertArrayEquals(DATA, decrypt(phKey1.getValue(), encrypt(phKey.getValue(), DATA)));

        // One changed HASH byte makes the import fail, so the import checks that field.
        cipher.HASH[0] ^= 1;
        assertEquals(SAR_FAIL, skf.SKF_ImportSessionKey(receiver, Define.SGD_SM4_CBC, cipher, 0, phKey1));
    }

    @Test
    public void externalKeysEncryptDecryptSignAndVerify() {
        ECCCIPHERBLOB cipher = new ECCCIPHERBLOB();
        // The 16-byte buffer exactly fits the 16-byte plaintext, so new String(plain) below needs
        // no length.
        byte[] plain = new byte[16];
        IntByReference len = new IntByReference(plain.length);
        assertEquals(0, skf.SKF_ExtECCEncrypt(hDev, pub(), "1234567812345678".getBytes(), 16, cipher));
        assertEquals(0, skf.SKF_ExtECCDecrypt(hDev, prik(), cipher, plain, len));
        assertEquals("1234567812345678", new String(plain));
        // One flipped bit of Cipher must make decryption fail.
        cipher.Cipher[0] ^= 1;
        assertEquals(SAR_FAIL, skf.SKF_ExtECCDecrypt(hDev, prik(), cipher, plain, len));

        ECCSIGNATUREBLOB sig = new ECCSIGNATUREBLOB();
        // DATA is passed as a 32-byte digest. Verifying a different 32-byte value against the same
        // signature must fail.
        assertEquals(0, skf.SKF_ExtECCSign(hDev, prik(), DATA, 32, sig));
        assertEquals(0, skf.SKF_ExtECCVerify(hDev, pub(), DATA, 32, sig));
        assertEquals(SAR_FAIL, skf.SKF_ExtECCVerify(hDev, pub(), "12345678123456781234567812345678".getBytes(), 32, sig));
    }

    @Test
    public void sm4MatchesKnownAnswersWholeAndStreamed() {
        PointerByReference phKey = new PointerByReference();
        // SM1 is refused. SM4 ECB over one 16-byte block with no padding must give the fixed
        // ciphertext.
        assertEquals(SAR_NOTSUPPORTYETERR, skf.SKF_SetSymmKey(hDev, AUTH_KEY, Define.SGD_SM1_ECB, phKey));
        Pointer ecb = key(AUTH_KEY, Define.SGD_SM4_ECB);
        assertEquals(0, skf.SKF_EncryptInit(ecb, param(0)));
        assertEquals("e863652f50ad5ed9fcc038b25deb0710",
                HexFormat.of().formatHex(encrypt(ecb, "1234567812345678".getBytes())));
        // Init again starts a new operation; with no padding, a 15-byte input is refused because
        // it is not a whole block.
        assertEquals(0, skf.SKF_EncryptInit(ecb, param(0)));
        assertEquals(SAR_INDATALENERR, skf.SKF_Encrypt(ecb, DATA, 15, new byte[32], new IntByReference(32)));

        // openssl enc -sm4-cbc -K 000102030405060708090a0b0c0d0e0f -iv 61616161616161616161616161616161
        String known = "d9d33987213501237bbb78483c177e19fac0548569feed1a7e2d96c389fb95cde647de4e25a36c0cb6536601fb722e75";
        Pointer cbc = key(HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f"), Define.SGD_SM4_CBC);
        IntByReference len = new IntByReference();
        assertEquals(0, skf.SKF_EncryptInit(cbc, param(1)));
        // A null output buffer only asks for the size: 32 bytes under padding 1 need 48, one block
        // more than the input.
        assertEquals(0, skf.SKF_Encrypt(cbc, DATA, DATA.length, null, len));
        assertEquals(48, len.getValue());
        assertEquals(known, HexFormat.of().formatHex(encrypt(cbc, DATA)));

        // Update and Final stream what Encrypt does whole
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        byte[] last = new byte[32];
        IntByReference n1 = new IntByReference(32);
        IntByReference n2 = new IntByReference(32);
        IntByReference n3 = new IntByReference(32);
        // The 32 bytes go in as uneven pieces of 20 and 12, so Update cannot emit a partial block
        // and must carry it into the next call.
        assertEquals(0, skf.SKF_EncryptInit(cbc, param(1)));
        assertEquals(0, skf.SKF_EncryptUpdate(cbc, DATA, 20, first, n1));
        assertEquals(0, skf.SKF_EncryptUpdate(cbc, Arrays.copyOfRange(DATA, 20, 32), 12, second, n2));
        assertEquals(0, skf.SKF_EncryptFinal(cbc, last, n3));
        assertEquals(known, hex(first, n1) + hex(second, n2) + hex(last, n3));
        assertEquals(0, skf.SKF_DecryptInit(cbc, param(1)));
        assertArrayEquals(DATA, decrypt(cbc, HexFormat.of().parseHex(known)));
    }

    @Test
    public void digestsMatchKnownAnswersWholeAndStreamed() {
        PointerByReference phHash = new PointerByReference();
        byte[] out = new byte[32];
        // len starts at 31, one byte short of a 32-byte digest. The call reports
        // SAR_BUFFER_TOO_SMALL and writes the needed 32 into len, so the repeated call succeeds.
        IntByReference len = new IntByReference(31);
        // Algorithm id 8 is refused; SM3 and SHA-256 are accepted, both with no public key and no
        // ID.
        assertEquals(SAR_NOTSUPPORTYETERR, skf.SKF_DigestInit(hDev, 8, null, null, 0, phHash));
        assertEquals(0, skf.SKF_DigestInit(hDev, Define.SGD_SM3, null, null, 0, phHash));
        assertEquals(SAR_BUFFER_TOO_SMALL, skf.SKF_Digest(phHash.getValue(), "abc".getBytes(), 3, out, len));
        assertEquals(32, len.getValue());
        assertEquals(0, skf.SKF_Digest(phHash.getValue(), "abc".getBytes(), 3, out, len));
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", hex(out, len));

        assertEquals(0, skf.SKF_DigestInit(hDev, Define.SGD_SHA256, null, null, 0, phHash));
        // Feeding "a" then "bc" must give the same digest as "abc" fed whole.
        assertEquals(0, skf.SKF_DigestUpdate(phHash.getValue(), "a".getBytes(), 1));
        assertEquals(0, skf.SKF_DigestUpdate(phHash.getValue(), "bc".getBytes(), 2));
        assertEquals(0, skf.SKF_DigestFinal(phHash.getValue(), out, len));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(out, len));
        assertEquals(0, skf.SKF_CloseHandle(phHash.getValue()));
    }

    @Test
    public void macIsTheLastCbcBlockWholeAndStreamed() {
        // The expected MAC is computed separately: CBC over DATA with no padding gives two blocks,
        // and bytes 16 to 31 are the second.
        Pointer hKey = key(HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f"), Define.SGD_SM4_CBC);
        assertEquals(0, skf.SKF_EncryptInit(hKey, param(0)));
        String cbcLast = HexFormat.of().formatHex(encrypt(hKey, DATA), 16, 32);

        BLOCKCIPHERPARAM param = param(0);
        PointerByReference phMac = new PointerByReference();
        byte[] mac = new byte[16];
        IntByReference len = new IntByReference(16);
        // The MAC handle keeps working after hKey is closed, so it does not depend on the key
        // handle staying open.
        assertEquals(0, skf.SKF_MacInit(hKey, param, phMac));
        assertEquals(0, skf.SKF_CloseHandle(hKey));
        Pointer hMac = phMac.getValue();
        // The MAC must equal that last CBC block, both in one call and when DATA is fed as 20 and
        // then 12 bytes.
        assertEquals(0, skf.SKF_Mac(hMac, DATA, 32, mac, len));
        assertEquals(cbcLast, hex(mac, len));
        assertEquals(0, skf.SKF_MacUpdate(hMac, DATA, 20));
        assertEquals(0, skf.SKF_MacUpdate(hMac, Arrays.copyOfRange(DATA, 20, 32), 12));
        assertEquals(0, skf.SKF_MacFinal(hMac, mac, len));
        assertEquals(cbcLast, hex(mac, len));
        // After Final the handle still takes a new Mac call, which refuses 15 bytes because they
        // are not a whole block.
        assertEquals(SAR_INDATALENERR, skf.SKF_Mac(hMac, DATA, 15, mac, len));
        assertEquals(0, skf.SKF_CloseHandle(hMac));
        // A second close of the same handle reports an invalid handle.
        assertEquals(SAR_INVALIDHANDLEERR, skf.SKF_CloseHandle(hMac));
    }

    @Test
    public void blobsGoThroughBase64Unchanged() {
        PointerByReference text = new PointerByReference();
        // Converting the parsed blobs back must give exactly the original texts.
        assertEquals(0, skf.raw_to_b64_public_key(pub(), text));
        assertEquals(PUBK, text.getValue().getString(0));
        assertEquals(0, skf.raw_to_b64_private_key(prik(), text));
        assertEquals(PRIK, text.getValue().getString(0));
        // Private key text is rejected where a public key is expected.
        assertEquals(SAR_INDATAERR, skf.b64_public_key_to_raw(PRIK, new ECCPUBLICKEYBLOB()));

        ECCSIGNATUREBLOB sig = new ECCSIGNATUREBLOB();
        ECCSIGNATUREBLOB sig1 = new ECCSIGNATUREBLOB();
        assertEquals(0, skf.SKF_ExtECCSign(hDev, prik(), DATA, 32, sig));
        assertEquals(0, skf.raw_to_b64_signature(sig, text));
        assertEquals(0, skf.b64_signature_to_raw(text.getValue().getString(0), sig1));
        // Only YCoordinate is compared across the signature round trip; the other fields of sig1
        // are not checked.
        assertArrayEquals(sig.YCoordinate, sig1.YCoordinate);

        // Cipher and envelope text carry CipherLen bytes of Cipher
        ENVELOPEDKEYBLOB env = new ENVELOPEDKEYBLOB();
        env.ECCCipherBlob.Cipher = new byte[16];
        // AUTH_KEY serves here only as 16 bytes of plaintext, so CipherLen is 16.
        assertEquals(0, skf.SKF_ExtECCEncrypt(hDev, pub(), AUTH_KEY, 16, env.ECCCipherBlob));
        assertEquals(0, skf.raw_to_b64_envelop(env, text));
        // The envelope text decodes to 12 + 64 + 132 + 164 + 16 = 388 bytes, the last 16 being the
        // CipherLen bytes of Cipher. The cipher text alone is 164 + 16 = 180.
        assertEquals(12 + 64 + 132 + 164 + 16, Base64.getDecoder().decode(text.getValue().getString(0)).length);
        assertEquals(0, skf.raw_to_b64_cipher(env.ECCCipherBlob, text));
        assertEquals(180, Base64.getDecoder().decode(text.getValue().getString(0)).length);
        ECCCIPHERBLOB cipher = new ECCCIPHERBLOB();
        // Parsing that text back and decrypting it with the private key must return AUTH_KEY.
        assertEquals(0, skf.b64_cipher_to_raw(text.getValue().getString(0), cipher));
        byte[] plain = new byte[16];
        assertEquals(0, skf.SKF_ExtECCDecrypt(hDev, prik(), cipher, plain, new IntByReference(16)));
        assertArrayEquals(AUTH_KEY, plain);
    }
}
