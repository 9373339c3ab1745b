/*
 * Stand-in for the maker's native SKF library: SM2 key pairs, signatures, encryption and session
 * keys, the SM4 cipher and MAC, digests and the Base64 blob text, done by OpenSSL's libcrypto.
 * Curve numbers are 32-byte big-endian values right-aligned in the blobs' 64-byte fields.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/asn1.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/param_build.h>
#include <openssl/rand.h>
#include "skf.h"

static const EC_GROUP *sm2_group(void)
{
    static EC_GROUP *g;
    if (!g)
        g = EC_GROUP_new_by_curve_name(NID_sm2);
    return g;
}

/* The public point d*G of a private key */
int sm2_pub_of(const BYTE d[32], BYTE x[32], BYTE y[32])
{
    const EC_GROUP *g = sm2_group();
    EC_POINT *p = EC_POINT_new(g);
    BIGNUM *bd = BN_bin2bn(d, 32, NULL), *bx = BN_new(), *by = BN_new();
    int ok = EC_POINT_mul(g, p, bd, NULL, NULL, NULL) && EC_POINT_get_affine_coordinates(g, p, bx, by, NULL)
             && BN_bn2binpad(bx, x, 32) == 32 && BN_bn2binpad(by, y, 32) == 32;
    EC_POINT_free(p);
    BN_free(bd);
    BN_free(bx);
    BN_free(by);
    return ok;
}

int sm2_keygen(PAIR *p)
{
    BIGNUM *d = BN_new();
    int ok;
    do
        ok = BN_priv_rand_range(d, EC_GROUP_get0_order(sm2_group()));
    while (ok && BN_is_zero(d));
    p->set = ok && BN_bn2binpad(d, p->d, 32) == 32 && sm2_pub_of(p->d, p->x, p->y);
    BN_free(d);
    return p->set;
}

void pair_to_pub(const PAIR *p, ECCPUBLICKEYBLOB *pub)
{
    memset(pub, 0, sizeof *pub);
    pub->BitLen = 256;
    memcpy(X32(pub->XCoordinate), p->x, 32);
    memcpy(X32(pub->YCoordinate), p->y, 32);
}

/* OpenSSL's SM2 key: the public point (x, y), or the pair of private key d */
static EVP_PKEY *sm2_key(const BYTE *x, const BYTE *y, const BYTE *d)
{
    BYTE pub[65] = {4};
    if (d && !sm2_pub_of(d, pub + 1, pub + 33))
        return NULL;
    if (!d) {
        memcpy(pub + 1, x, 32);
        memcpy(pub + 33, y, 32);
    }
    OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
    BIGNUM *bd = d ? BN_bin2bn(d, 32, NULL) : NULL;
    OSSL_PARAM_BLD_push_utf8_string(b, OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0);
    OSSL_PARAM_BLD_push_octet_string(b, OSSL_PKEY_PARAM_PUB_KEY, pub, sizeof pub);
    if (bd)
        OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_PRIV_KEY, bd);
    OSSL_PARAM *ps = OSSL_PARAM_BLD_to_param(b);
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    EVP_PKEY *k = NULL;
    if (EVP_PKEY_fromdata_init(c) <= 0 || EVP_PKEY_fromdata(c, &k, d ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, ps) <= 0)
        k = NULL;
    EVP_PKEY_CTX_free(c);
    OSSL_PARAM_free(ps);
    OSSL_PARAM_BLD_free(b);
    BN_free(bd);
    return k;
}

/* Signs a 32-byte digest e; r goes in the first field, s in the second */
ULONG sm2_sign(const BYTE d[32], const BYTE *e, ULONG len, ECCSIGNATUREBLOB *sig)
{
    BYTE der[80];
    const BYTE *p = der;
    size_t n = sizeof der;
    ECDSA_SIG *s = NULL;
    if (len != 32)
        return SAR_INDATALENERR;
    EVP_PKEY *k = sm2_key(NULL, NULL, d);
    EVP_PKEY_CTX *c = k ? EVP_PKEY_CTX_new(k, NULL) : NULL;
    if (c && EVP_PKEY_sign_init(c) > 0 && EVP_PKEY_sign(c, der, &n, e, len) > 0)
        s = d2i_ECDSA_SIG(NULL, &p, n);
    int ok = s != NULL;
    if (ok) {
        memset(sig, 0, sizeof *sig);
        BN_bn2binpad(ECDSA_SIG_get0_r(s), X32(sig->r), 32);
        BN_bn2binpad(ECDSA_SIG_get0_s(s), X32(sig->s), 32);
    }
    ECDSA_SIG_free(s);
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(k);
    return ok ? SAR_OK : SAR_FAIL;
}

ULONG sm2_verify(const BYTE *x, const BYTE *y, const BYTE *e, ULONG len, const ECCSIGNATUREBLOB *sig)
{
    BYTE *der = NULL;
    if (len != 32)
        return SAR_INDATALENERR;
    EVP_PKEY *k = sm2_key(x, y, NULL);
    if (!k)
        return SAR_INVALIDPARAMERR;
    ECDSA_SIG *s = ECDSA_SIG_new();
    ECDSA_SIG_set0(s, BN_bin2bn(X32(sig->r), 32, NULL), BN_bin2bn(X32(sig->s), 32, NULL));
    int n = i2d_ECDSA_SIG(s, &der);
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
    int ok = n > 0 && EVP_PKEY_verify_init(c) > 0 && EVP_PKEY_verify(c, der, n, e, len) == 1;
    OPENSSL_free(der);
    ECDSA_SIG_free(s);
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(k);
    return ok ? SAR_OK : SAR_FAIL;
}

static void int_out(const ASN1_TYPE *t, BYTE *out)
{
    BIGNUM *b = ASN1_INTEGER_to_BN(t->value.integer, NULL);
    BN_bn2binpad(b, out, 32);
    BN_free(b);
}

/* SM2 encryption with SM3; OpenSSL gives it as DER: SEQUENCE { C1 x, C1 y, C3, C2 } */
ULONG sm2_encrypt(const BYTE *x, const BYTE *y, const BYTE *in, ULONG len, ECCCIPHERBLOB *cb)
{
    EVP_PKEY *k = sm2_key(x, y, NULL);
    if (!k)
        return SAR_INVALIDPARAMERR;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
    STACK_OF(ASN1_TYPE) *sk = NULL;
    BYTE *der = NULL;
    size_t n = 0;
    if (EVP_PKEY_encrypt_init(c) > 0 && EVP_PKEY_encrypt(c, NULL, &n, in, len) > 0 && (der = malloc(n))
        && EVP_PKEY_encrypt(c, der, &n, in, len) > 0) {
        const BYTE *p = der;
        sk = d2i_ASN1_SEQUENCE_ANY(NULL, &p, n);
    }
    if (sk) {
        ASN1_OCTET_STRING *c3 = sk_ASN1_TYPE_value(sk, 2)->value.octet_string;
        ASN1_OCTET_STRING *c2 = sk_ASN1_TYPE_value(sk, 3)->value.octet_string;
        memset(cb, 0, sizeof *cb);
        int_out(sk_ASN1_TYPE_value(sk, 0), X32(cb->XCoordinate));
        int_out(sk_ASN1_TYPE_value(sk, 1), X32(cb->YCoordinate));
        memcpy(cb->HASH, c3->data, 32);
        cb->CipherLen = c2->length;
        memcpy(cb->Cipher, c2->data, c2->length);
    }
    ULONG r = sk ? SAR_OK : SAR_FAIL;
    sk_ASN1_TYPE_pop_free(sk, ASN1_TYPE_free);
    free(der);
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(k);
    return r;
}

static ASN1_TYPE *der_int(const BYTE *v)
{
    ASN1_TYPE *t = ASN1_TYPE_new();
    BIGNUM *b = BN_bin2bn(v, 32, NULL);
    ASN1_TYPE_set(t, V_ASN1_INTEGER, BN_to_ASN1_INTEGER(b, NULL));
    BN_free(b);
    return t;
}

static ASN1_TYPE *der_octets(const BYTE *v, int n)
{
    ASN1_TYPE *t = ASN1_TYPE_new();
    ASN1_OCTET_STRING *o = ASN1_OCTET_STRING_new();
    ASN1_OCTET_STRING_set(o, v, n);
    ASN1_TYPE_set(t, V_ASN1_OCTET_STRING, o);
    return t;
}

/* A cipher that fails SM2's C3 check gives SAR_FAIL */
ULONG sm2_decrypt(const BYTE d[32], const ECCCIPHERBLOB *cb, BYTE *out, ULONG *len)
{
    STACK_OF(ASN1_TYPE) *sk = sk_ASN1_TYPE_new_null();
    sk_ASN1_TYPE_push(sk, der_int(X32(cb->XCoordinate)));
    sk_ASN1_TYPE_push(sk, der_int(X32(cb->YCoordinate)));
    sk_ASN1_TYPE_push(sk, der_octets(cb->HASH, 32));
    sk_ASN1_TYPE_push(sk, der_octets(cb->Cipher, cb->CipherLen));
    BYTE *der = NULL, *plain = NULL;
    int n = i2d_ASN1_SEQUENCE_ANY(sk, &der);
    EVP_PKEY *k = sm2_key(NULL, NULL, d);
    EVP_PKEY_CTX *c = k ? EVP_PKEY_CTX_new(k, NULL) : NULL;
    size_t m = 0;
    ULONG r = SAR_FAIL;
    if (c && n > 0 && EVP_PKEY_decrypt_init(c) > 0 && EVP_PKEY_decrypt(c, NULL, &m, der, n) > 0
        && (plain = malloc(m + 1)) && EVP_PKEY_decrypt(c, plain, &m, der, n) > 0)
        r = out_bytes(plain, m, out, len);
    free(plain);
    OPENSSL_free(der);
    sk_ASN1_TYPE_pop_free(sk, ASN1_TYPE_free);
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(k);
    return r;
}

/* A 16-byte session key from a cipher blob encrypted to private key d */
ULONG session_key(const BYTE d[32], const ECCCIPHERBLOB *cb, BYTE key[16])
{
    BYTE buf[64];
    ULONG n = sizeof buf, r = sm2_decrypt(d, cb, buf, &n);
    if (r == SAR_OK && n < 16)
        r = SAR_INDATAERR;
    memcpy(key, buf, 16);
    return r;
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), hashed before the message in SM2 signing */
static int sm2_z(const BYTE *x, const BYTE *y, const BYTE *id, ULONG idlen, BYTE z[32])
{
    const EC_GROUP *g = sm2_group();
    BIGNUM *v[5];
    BYTE *buf = malloc(2 + idlen + 6 * 32), *p = buf;
    for (int i = 0; i < 5; i++)
        v[i] = BN_new();
    *p++ = (BYTE)(idlen * 8 >> 8);
    *p++ = (BYTE)(idlen * 8);
    memcpy(p, id, idlen);
    p += idlen;
    int ok = EC_GROUP_get_curve(g, v[0], v[1], v[2], NULL)
             && EC_POINT_get_affine_coordinates(g, EC_GROUP_get0_generator(g), v[3], v[4], NULL);
    for (int i = 1; i < 5; i++, p += 32)
        BN_bn2binpad(v[i], p, 32);
    memcpy(p, x, 32);
    memcpy(p + 32, y, 32);
    ok = ok && EVP_Digest(buf, p + 64 - buf, z, NULL, EVP_sm3(), NULL);
    for (int i = 0; i < 5; i++)
        BN_free(v[i]);
    free(buf);
    return ok;
}

static const EVP_CIPHER *sm4_mode(ULONG alg)
{
    switch (alg) {
    case SGD_SM4_ECB: return EVP_sm4_ecb();
    case SGD_SM4_CBC: return EVP_sm4_cbc();
    case SGD_SM4_CFB: return EVP_sm4_cfb128();
    case SGD_SM4_OFB: return EVP_sm4_ofb();
    }
    return NULL;
}

/* IV: the first ivlen bytes, zero-padded to 16; pad 1 is PKCS#7, anything else none */
static void cipher_init(HANDLE *k, int enc, const BYTE *iv, ULONG ivlen, ULONG pad)
{
    BYTE v[16] = {0};
    if (iv)
        memcpy(v, iv, ivlen < 16 ? ivlen : 16);
    if (!k->ctx)
        k->ctx = EVP_CIPHER_CTX_new();
    EVP_CipherInit_ex(k->ctx, sm4_mode(k->alg), NULL, k->key, v, enc);
    EVP_CIPHER_CTX_set_padding(k->ctx, pad == 1);
    k->pad = pad;
}

/*
 * Runs input through the key's cipher, then Final when final is set. The work is done on a copy,
 * which takes the key's place only once the output is delivered: a size query or a short buffer
 * leaves the stream as it was.
 */
static ULONG cipher_run(HANDLE *k, const BYTE *in, ULONG len, int final, BYTE *out, ULONG *outlen)
{
    if (!k->ctx)
        return SAR_FAIL;
    EVP_CIPHER_CTX *t = EVP_CIPHER_CTX_new();
    BYTE *buf = malloc(len + 32);
    int n = 0, m = 0;
    ULONG r;
    if (!EVP_CIPHER_CTX_copy(t, k->ctx) || (len && !EVP_CipherUpdate(t, buf, &n, in, len))
        || (final && !EVP_CipherFinal_ex(t, buf + n, &m)))
        r = k->pad == 1 && !EVP_CIPHER_CTX_is_encrypting(t) ? SAR_FAIL : SAR_INDATALENERR;
    else if ((r = out_bytes(buf, n + m, out, outlen)) == SAR_OK && out) {
        EVP_CIPHER_CTX *old = k->ctx;
        k->ctx = t;
        t = old;
    }
    EVP_CIPHER_CTX_free(t);
    free(buf);
    return r;
}

/* One whole SM4 operation with a 16-byte key */
ULONG sm4_one(ULONG alg, int enc, const BYTE *key, const BYTE *iv, ULONG ivlen, ULONG pad,
              const BYTE *in, ULONG len, BYTE *out, ULONG *outlen)
{
    HANDLE k = {0};
    if (!sm4_mode(alg))
        return SAR_NOTSUPPORTYETERR;
    memcpy(k.key, key, 16);
    k.alg = alg;
    cipher_init(&k, enc, iv, ivlen, pad);
    ULONG r = cipher_run(&k, in, len, 1, out, outlen);
    EVP_CIPHER_CTX_free(k.ctx);
    return r;
}

ULONG SKFEX_SM4Enc(ULONG ulAlgId, BOOL bEncrypt, BYTE *pbKey, ULONG ulKeyLen, BYTE *pbIV, ULONG ulIVLen,
                   BYTE *pbData, ULONG ulDataLen, BYTE *pbOutData, ULONG *pulOutLen)
{
    if (ulAlgId != SGD_SM4_ECB && ulAlgId != SGD_SM4_CBC)
        return SAR_NOTSUPPORTYETERR;
    if (ulKeyLen != 16)
        return SAR_INVALIDPARAMERR;
    return sm4_one(ulAlgId, YES(bEncrypt), pbKey, pbIV, ulIVLen, 0, pbData, ulDataLen, pbOutData, pulOutLen);
}

static HANDLE *key_new(const BYTE *key, ULONG alg)
{
    HANDLE *k = h_new(H_KEY);
    memcpy(k->key, key, 16);
    k->alg = alg;
    return k;
}

/* The key handle keeps the first 16 bytes */
ULONG SKF_SetSymmKey(void *hDev, BYTE *pbKey, ULONG ulAlgId, void **phKey)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    if (!sm4_mode(ulAlgId))
        return SAR_NOTSUPPORTYETERR;
    *phKey = key_new(pbKey, ulAlgId);
    return SAR_OK;
}

static ULONG crypt_init(void *hKey, int enc, BLOCKCIPHERPARAM p)
{
    HANDLE *k = h_get(hKey, H_KEY);
    if (!k)
        return SAR_INVALIDHANDLEERR;
    cipher_init(k, enc, p.IV, p.IVLen, p.PaddingType);
    return SAR_OK;
}

static ULONG crypt(void *hKey, const BYTE *in, ULONG len, int final, BYTE *out, ULONG *outlen)
{
    HANDLE *k = h_get(hKey, H_KEY);
    return k ? cipher_run(k, in, len, final, out, outlen) : SAR_INVALIDHANDLEERR;
}

ULONG SKF_EncryptInit(void *hKey, BLOCKCIPHERPARAM EncryptParam)
{
    return crypt_init(hKey, 1, EncryptParam);
}

ULONG SKF_Encrypt(void *hKey, BYTE *pbData, ULONG ulDataLen, BYTE *pbEncryptedData, ULONG *pulEncryptedLen)
{
    return crypt(hKey, pbData, ulDataLen, 1, pbEncryptedData, pulEncryptedLen);
}

ULONG SKF_EncryptUpdate(void *hKey, BYTE *pbData, ULONG ulDataLen, BYTE *pbEncryptedData, ULONG *pulEncryptedLen)
{
    return crypt(hKey, pbData, ulDataLen, 0, pbEncryptedData, pulEncryptedLen);
}

ULONG SKF_EncryptFinal(void *hKey, BYTE *pbEncryptedData, ULONG *pulEncryptedDataLen)
{
    return crypt(hKey, NULL, 0, 1, pbEncryptedData, pulEncryptedDataLen);
}

ULONG SKF_DecryptInit(void *hKey, BLOCKCIPHERPARAM DecryptParam)
{
    return crypt_init(hKey, 0, DecryptParam);
}

ULONG SKF_Decrypt(void *hKey, BYTE *pbEncryptedData, ULONG ulEncryptedLen, BYTE *pbData, ULONG *pulDataLen)
{
    return crypt(hKey, pbEncryptedData, ulEncryptedLen, 1, pbData, pulDataLen);
}

ULONG SKF_DecryptUpdate(void *hKey, BYTE *pbEncryptedData, ULONG ulEncryptedLen, BYTE *pbData, ULONG *pulDataLen)
{
    return crypt(hKey, pbEncryptedData, ulEncryptedLen, 0, pbData, pulDataLen);
}

ULONG SKF_DecryptFinal(void *hKey, BYTE *pbDecryptedData, ULONG *pulDecryptedDataLen)
{
    return crypt(hKey, NULL, 0, 1, pbDecryptedData, pulDecryptedDataLen);
}

/* SM3 for SM2 signing: Z of the signer's ID (the default with none) and public key, before the message */
void sm2_e_init(EVP_MD_CTX *md, const BYTE *x, const BYTE *y, const BYTE *id, ULONG idlen)
{
    BYTE z[32];
    if (!id || !idlen) {
        id = (const BYTE *)SM2_DEFAULT_ID;
        idlen = strlen(SM2_DEFAULT_ID);
    }
    sm2_z(x, y, id, idlen, z);
    EVP_DigestInit_ex(md, EVP_sm3(), NULL);
    EVP_DigestUpdate(md, z, 32);
}

ULONG SKF_DigestInit(void *hDev, ULONG ulAlgID, ECCPUBLICKEYBLOB *pPubKey, BYTE *pbID, ULONG ulIDLen, void **phHash)
{
    const EVP_MD *md = ulAlgID == SGD_SM3 ? EVP_sm3() : ulAlgID == SGD_SHA1 ? EVP_sha1()
                       : ulAlgID == SGD_SHA256 ? EVP_sha256() : NULL;
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    if (!md)
        return SAR_NOTSUPPORTYETERR;
    HANDLE *h = h_new(H_HASH);
    h->md = EVP_MD_CTX_new();
    if (ulAlgID == SGD_SM3 && pPubKey)
        sm2_e_init(h->md, X32(pPubKey->XCoordinate), X32(pPubKey->YCoordinate), pbID, ulIDLen);
    else
        EVP_DigestInit_ex(h->md, md, NULL);
    *phHash = h;
    return SAR_OK;
}

static ULONG hash_end(void *hHash, const BYTE *in, ULONG len, BYTE *out, ULONG *outlen)
{
    HANDLE *h = h_get(hHash, H_HASH);
    BYTE v[EVP_MAX_MD_SIZE];
    unsigned n;
    if (!h)
        return SAR_INVALIDHANDLEERR;
    n = EVP_MD_CTX_get_size(h->md);
    if (!out || !outlen || *outlen < n)
        return out_bytes(NULL, n, out, outlen);
    EVP_DigestUpdate(h->md, in, len);
    EVP_DigestFinal_ex(h->md, v, &n);
    return out_bytes(v, n, out, outlen);
}

ULONG SKF_Digest(void *hHash, BYTE *pbData, ULONG ulDataLen, BYTE *pbHashData, ULONG *pulHashLen)
{
    return hash_end(hHash, pbData, ulDataLen, pbHashData, pulHashLen);
}

ULONG SKF_DigestUpdate(void *hHash, BYTE *pbData, ULONG ulDataLen)
{
    HANDLE *h = h_get(hHash, H_HASH);
    if (!h)
        return SAR_INVALIDHANDLEERR;
    EVP_DigestUpdate(h->md, pbData, ulDataLen);
    return SAR_OK;
}

ULONG SKF_DigestFinal(void *hHash, BYTE *pHashData, ULONG *pulHashLen)
{
    return hash_end(hHash, NULL, 0, pHashData, pulHashLen);
}

/* The MAC handle copies the key, so closing the key handle leaves it working */
ULONG SKF_MacInit(void *hKey, BLOCKCIPHERPARAM *pMacParam, void **phMac)
{
    HANDLE *k = h_get(hKey, H_KEY), *m;
    if (!k)
        return SAR_INVALIDHANDLEERR;
    *phMac = m = h_new(H_MAC);
    memcpy(m->key, k->key, 16);
    memcpy(m->iv, pMacParam->IV, pMacParam->IVLen < 16 ? pMacParam->IVLen : 16);
    memcpy(m->chain, m->iv, 16);
    m->pad = pMacParam->PaddingType;
    return SAR_OK;
}

/* SM4 CBC-MAC: each whole block is XORed into the chain, which is then encrypted */
static void mac_feed(HANDLE *m, const BYTE *in, ULONG len)
{
    ULONG n = 16;
    while (len--) {
        m->buf[m->buflen++] = *in++;
        if (m->buflen < 16)
            continue;
        for (int i = 0; i < 16; i++)
            m->chain[i] ^= m->buf[i];
        sm4_one(SGD_SM4_ECB, 1, m->key, NULL, 0, 0, m->chain, 16, m->chain, &n);
        m->buflen = 0;
    }
}

/* Pads the tail (PKCS#7, or it must be empty), writes the MAC and starts the chain again */
static ULONG mac_end(HANDLE *m, BYTE *out, ULONG *outlen)
{
    BYTE pad[16];
    if (!out || !outlen || *outlen < 16)
        return out_bytes(NULL, 16, out, outlen);
    if (m->pad == 1) {
        memset(pad, 16 - m->buflen, sizeof pad);
        mac_feed(m, pad, 16 - m->buflen);
    }
    ULONG r = m->buflen ? SAR_INDATALENERR : out_bytes(m->chain, 16, out, outlen);
    memcpy(m->chain, m->iv, 16);
    m->buflen = 0;
    return r;
}

ULONG SKF_Mac(void *hMac, BYTE *pbData, ULONG ulDataLen, BYTE *pbMacData, ULONG *pulMacDataLen)
{
    HANDLE *m = h_get(hMac, H_MAC);
    if (!m)
        return SAR_INVALIDHANDLEERR;
    if (!pbMacData || !pulMacDataLen || *pulMacDataLen < 16)
        return out_bytes(NULL, 16, pbMacData, pulMacDataLen);
    memcpy(m->chain, m->iv, 16);
    m->buflen = 0;
    mac_feed(m, pbData, ulDataLen);
    return mac_end(m, pbMacData, pulMacDataLen);
}

ULONG SKF_MacUpdate(void *hMac, BYTE *pbData, ULONG ulDataLen)
{
    HANDLE *m = h_get(hMac, H_MAC);
    if (!m)
        return SAR_INVALIDHANDLEERR;
    mac_feed(m, pbData, ulDataLen);
    return SAR_OK;
}

ULONG SKF_MacFinal(void *hMac, BYTE *pbMacData, ULONG *pulMacDataLen)
{
    HANDLE *m = h_get(hMac, H_MAC);
    return m ? mac_end(m, pbMacData, pulMacDataLen) : SAR_INVALIDHANDLEERR;
}

ULONG SKF_CloseHandle(void *hHandle)
{
    if (!h_get(hHandle, H_KEY) && !h_get(hHandle, H_HASH) && !h_get(hHandle, H_MAC))
        return SAR_INVALIDHANDLEERR;
    h_free(hHandle);
    return SAR_OK;
}

ULONG SKF_GenECCKeyPair(void *hContainer, ULONG ulAlgId, ECCPUBLICKEYBLOB *pBlob)
{
    CONTAINER *c = con_of(hContainer);
    if (!c)
        return SAR_INVALIDHANDLEERR;
    if (ulAlgId != SGD_SM2_1)
        return SAR_NOTSUPPORTYETERR;
    if (!sm2_keygen(&c->sign))
        return SAR_FAIL;
    pair_to_pub(&c->sign, pBlob);
    return SAR_OK;
}

/* The envelope's session key, encrypted to the sign key, decrypts the encryption private key */
ULONG import_envelope(CONTAINER *c, const ENVELOPEDKEYBLOB *env)
{
    BYTE key[16], field[64];
    ULONG n = sizeof field, r;
    if (!c->sign.set)
        return SAR_KEYNOTFOUNTERR;
    if ((r = session_key(c->sign.d, &env->ECCCipherBlob, key)) != SAR_OK
        || (r = sm4_one(env->ulSymmAlgID, 0, key, NULL, 0, 0, env->cbEncryptedPriKey, 64, field, &n)) != SAR_OK)
        return r;
    memcpy(c->enc.d, X32(field), 32);
    memcpy(c->enc.x, X32(env->PubKey.XCoordinate), 32);
    memcpy(c->enc.y, X32(env->PubKey.YCoordinate), 32);
    c->enc.set = 1;
    return SAR_OK;
}

/* The envelope of a pair made to public key (x, y); env has room for 16 bytes of Cipher */
ULONG make_envelope(const PAIR *pair, const BYTE *x, const BYTE *y, ENVELOPEDKEYBLOB *env)
{
    BYTE key[16], field[64] = {0};
    ULONG n = sizeof env->cbEncryptedPriKey, r;
    memcpy(X32(field), pair->d, 32);
    if (RAND_bytes(key, 16) != 1)
        return SAR_FAIL;
    env->Version = 1;
    env->ulSymmAlgID = SGD_SM4_ECB;
    env->ulBits = 256;
    pair_to_pub(pair, &env->PubKey);
    if ((r = sm2_encrypt(x, y, key, 16, &env->ECCCipherBlob)) != SAR_OK)
        return r;
    return sm4_one(SGD_SM4_ECB, 1, key, NULL, 0, 0, field, 64, env->cbEncryptedPriKey, &n);
}

ULONG SKF_ImportECCKeyPair(void *hContainer, ENVELOPEDKEYBLOB *pBlob)
{
    CONTAINER *c = con_of(hContainer);
    return c ? import_envelope(c, pBlob) : SAR_INVALIDHANDLEERR;
}

ULONG SKF_ECCSignData(void *hContainer, BYTE *pbData, ULONG ulDataLen, ECCSIGNATUREBLOB *pSignature)
{
    CONTAINER *c = con_of(hContainer);
    if (!c)
        return SAR_INVALIDHANDLEERR;
    return c->sign.set ? sm2_sign(c->sign.d, pbData, ulDataLen, pSignature) : SAR_KEYNOTFOUNTERR;
}

ULONG SKF_ExtECCVerify(void *hDev, ECCPUBLICKEYBLOB *pBlob, BYTE *pbData, ULONG ulDataLen, ECCSIGNATUREBLOB *pSignature)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    return sm2_verify(X32(pBlob->XCoordinate), X32(pBlob->YCoordinate), pbData, ulDataLen, pSignature);
}

ULONG SKF_ECCVerify(void *hDev, ECCPUBLICKEYBLOB *pBlob, BYTE *pbData, ULONG ulDataLen, ECCSIGNATUREBLOB *pSignature)
{
    return SKF_ExtECCVerify(hDev, pBlob, pbData, ulDataLen, pSignature);
}

ULONG SKF_ExtECCSign(void *hDev, ECCPRIVATEKEYBLOB *pBlob, BYTE *pbData, ULONG ulDataLen, ECCSIGNATUREBLOB *pSignature)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    return sm2_sign(X32(pBlob->PrivateKey), pbData, ulDataLen, pSignature);
}

ULONG SKF_ExtECCEncrypt(void *hDev, ECCPUBLICKEYBLOB *pBlob, BYTE *pbPlainText, ULONG ulPlainTextLen,
                        ECCCIPHERBLOB *pCipherText)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    return sm2_encrypt(X32(pBlob->XCoordinate), X32(pBlob->YCoordinate), pbPlainText, ulPlainTextLen, pCipherText);
}

ULONG SKF_ExtECCDecrypt(void *hDev, ECCPRIVATEKEYBLOB *pBlob, ECCCIPHERBLOB *pCipherText, BYTE *pbPlainText,
                        ULONG *pulPlainTextLen)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    return sm2_decrypt(X32(pBlob->PrivateKey), pCipherText, pbPlainText, pulPlainTextLen);
}

ULONG SKF_ECCDecrypt(void *hContainer, ECCCIPHERBLOB *pCipherText, BYTE *pbData, ULONG *pulPlainTextLen)
{
    CONTAINER *c = con_of(hContainer);
    if (!c)
        return SAR_INVALIDHANDLEERR;
    return c->enc.set ? sm2_decrypt(c->enc.d, pCipherText, pbData, pulPlainTextLen) : SAR_KEYNOTFOUNTERR;
}

ULONG export_pub(const PAIR *p, BYTE *out, ULONG *len)
{
    ECCPUBLICKEYBLOB b;
    if (!p->set)
        return SAR_KEYNOTFOUNTERR;
    pair_to_pub(p, &b);
    return out_bytes(&b, sizeof b, out, len);
}

ULONG SKF_ExportPublicKey(void *hContainer, BOOL bSignFlag, BYTE *pbBlob, ULONG *pulBlobLen)
{
    CONTAINER *c = con_of(hContainer);
    if (!c)
        return SAR_INVALIDHANDLEERR;
    return export_pub(YES(bSignFlag) ? &c->sign : &c->enc, pbBlob, pulBlobLen);
}

/* A new random session key, encrypted to pBlob; the handle uses it under ulAlgId */
ULONG SKF_ECCExportSessionKey(void *hContainer, ULONG ulAlgId, ECCPUBLICKEYBLOB *pBlob, ECCCIPHERBLOB *pData,
                              void **phKey)
{
    BYTE key[16];
    ULONG r;
    if (!con_of(hContainer))
        return SAR_INVALIDHANDLEERR;
    if (!sm4_mode(ulAlgId))
        return SAR_NOTSUPPORTYETERR;
    if (RAND_bytes(key, 16) != 1)
        return SAR_FAIL;
    r = sm2_encrypt(X32(pBlob->XCoordinate), X32(pBlob->YCoordinate), key, 16, pData);
    if (r == SAR_OK)
        *phKey = key_new(key, ulAlgId);
    return r;
}

ULONG SKF_ImportSessionKey(void *hContainer, ULONG ulAlgId, ECCCIPHERBLOB *pKey, ULONG key_bits, void **phKey)
{
    CONTAINER *c = con_of(hContainer);
    BYTE key[16];
    ULONG r;
    if (!c)
        return SAR_INVALIDHANDLEERR;
    if (!sm4_mode(ulAlgId))
        return SAR_NOTSUPPORTYETERR;
    if (!c->enc.set)
        return SAR_KEYNOTFOUNTERR;
    if ((r = session_key(c->enc.d, pKey, key)) == SAR_OK)
        *phKey = key_new(key, ulAlgId);
    return r;
}

char *b64(const void *data, int len)
{
    char *t = malloc(4 * ((len + 2) / 3) + 1);
    EVP_EncodeBlock((BYTE *)t, data, len);
    return t;
}

/* Decodes Base64 text of at most max bytes; the length, or -1 */
int unb64(const char *text, BYTE *out, int max)
{
    int n = strlen(text), pad = (n > 0 && text[n - 1] == '=') + (n > 1 && text[n - 2] == '=');
    if (n % 4)
        return -1;
    BYTE *buf = malloc(n / 4 * 3 + 1);
    int m = EVP_DecodeBlock(buf, (const BYTE *)text, n);
    m = m < 0 || m - pad > max ? -1 : m - pad;
    if (m > 0)
        memcpy(out, buf, m);
    free(buf);
    return m;
}

/* Text that must decode to exactly one struct of size bytes */
static ULONG from_b64(const char *text, void *blob, int size)
{
    BYTE tmp[sizeof(ECCPUBLICKEYBLOB)];
    if (unb64(text, tmp, sizeof tmp) != size)
        return SAR_INDATAERR;
    memcpy(blob, tmp, size);
    return SAR_OK;
}

static ULONG to_b64(const void *blob, int size, char **text)
{
    *text = b64(blob, size);
    return SAR_OK;
}

ULONG b64_public_key_to_raw(const char *pPubKey, ECCPUBLICKEYBLOB *pBlob)
{
    return from_b64(pPubKey, pBlob, sizeof *pBlob);
}

ULONG raw_to_b64_public_key(ECCPUBLICKEYBLOB *pBlob, char **ppPubKey)
{
    return to_b64(pBlob, sizeof *pBlob, ppPubKey);
}

ULONG b64_private_key_to_raw(const char *pPrivKey, ECCPRIVATEKEYBLOB *pBlob)
{
    return from_b64(pPrivKey, pBlob, sizeof *pBlob);
}

ULONG raw_to_b64_private_key(ECCPRIVATEKEYBLOB *pBlob, char **pPrivKey)
{
    return to_b64(pBlob, sizeof *pBlob, pPrivKey);
}

ULONG b64_signature_to_raw(const char *pSignature, ECCSIGNATUREBLOB *pBlob)
{
    return from_b64(pSignature, pBlob, sizeof *pBlob);
}

ULONG raw_to_b64_signature(ECCSIGNATUREBLOB *pBlob, char **ppSignature)
{
    return to_b64(pBlob, sizeof *pBlob, ppSignature);
}

/* Cipher text: the 164-byte head, then CipherLen bytes, at most Define.MAXECCENC */
ULONG b64_cipher_to_raw(const char *pCipher, ECCCIPHERBLOB *pBlob)
{
    BYTE *tmp = malloc(sizeof *pBlob + 2048);
    int n = unb64(pCipher, tmp, sizeof *pBlob + 2048);
    ULONG r = n >= (int)sizeof *pBlob && n == (int)(sizeof *pBlob + ((ECCCIPHERBLOB *)tmp)->CipherLen)
              ? SAR_OK : SAR_INDATAERR;
    if (r == SAR_OK)
        memcpy(pBlob, tmp, n);
    free(tmp);
    return r;
}

ULONG raw_to_b64_cipher(ECCCIPHERBLOB *pBlob, char **ppCipher)
{
    return to_b64(pBlob, sizeof *pBlob + pBlob->CipherLen, ppCipher);
}

ULONG raw_to_b64_envelop(ENVELOPEDKEYBLOB *pBlob, char **pKey)
{
    return to_b64(pBlob, sizeof *pBlob + pBlob->ECCCipherBlob.CipherLen, pKey);
}
