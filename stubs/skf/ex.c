/*
 * Stand-in for the maker's native SKF library: its SKFEX extensions, key service set-up and _Mix
 * calls. The key server can't be had here, so this file does the server's part itself. A _Mix user
 * is an application of the one device, its user PIN the user's PIN, a key name a container.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/rand.h>
#include "skf.h"

static char server[256];
static long port;

ULONG HoofooInit(const char *serverName, const char *serverPort)
{
    char *end;
    long p = serverPort ? strtol(serverPort, &end, 10) : 0;
    if (!serverName || !*serverName || strlen(serverName) >= sizeof server || p < 1 || p > 65535 || *end)
        return SAR_INVALIDPARAMERR;
    strcpy(server, serverName);
    port = p;
    return SAR_OK;
}

ULONG HoofooInit_WithoutServerInfo(const char *filePath)
{
    struct stat st;
    return stat(filePath, &st) == 0 && S_ISREG(st.st_mode) && access(filePath, R_OK) == 0 ? SAR_OK : SAR_FILEERR;
}

/* The user's application, checked with its user PIN unless pin is NULL; with make set, made
 * with that PIN when absent */
static ULONG mix_user(const char *user, const char *pin, int make, APP **a)
{
    if ((*a = (APP *)node_find(apps, user)))
        return pin ? pin_check(&(*a)->pin[1], pin, NULL) : SAR_OK;
    return make ? app_create(user, pin, 10, pin, 10, a) : SAR_APPLICATION_NOT_EXISTS;
}

/* The user's container, made when absent if make is set */
static ULONG mix_con(const char *user, const char *pin, const char *keyName, int make, CONTAINER **c)
{
    APP *a;
    ULONG r = mix_user(user, pin, make, &a);
    if (r != SAR_OK)
        return r;
    if (!(*c = (CONTAINER *)node_find(a->cons, keyName)) && make)
        *c = (CONTAINER *)node_add(&a->cons, keyName, sizeof(CONTAINER));
    return *c ? SAR_OK : SAR_FILE_NOT_EXIST;
}

static ULONG new_pairs(CONTAINER *c)
{
    return sm2_keygen(&c->sign) && sm2_keygen(&c->enc) ? SAR_OK : SAR_FAIL;
}

ULONG HoofooInit_Mix(const char *sUserName, const char *sUserPin)
{
    APP *a;
    return mix_user(sUserName, sUserPin, 1, &a);
}

ULONG SKFEX_GenerateKeyPairs_Mix(const char *szUserName, const char *szUserPin, ULONG ulKeyType, const char *szKeyName,
                                 ULONG ulAlgId, ULONG ulKeyBits, const char *szExtInfo)
{
    CONTAINER *c;
    ULONG r = mix_con(szUserName, szUserPin, szKeyName, 1, &c);
    return r == SAR_OK ? new_pairs(c) : r;
}

ULONG SKFEX_DestoryKeys_Mix(const char *szUserName, const char *szUserPin, const char *szKeyName)
{
    APP *a;
    ULONG r = mix_user(szUserName, szUserPin, 0, &a);
    NODE *c = r == SAR_OK ? node_find(a->cons, szKeyName) : NULL;
    if (c)
        con_delete(a, (CONTAINER *)c);
    return r == SAR_OK && !c ? SAR_FILE_NOT_EXIST : r;
}

ULONG SKFEX_ExportPublicKey_Mix(const char *szUserName, const char *szKeyName, BOOL bSignFlag, BYTE *pbBlob,
                                ULONG *pulBlobLen)
{
    CONTAINER *c;
    ULONG r = mix_con(szUserName, NULL, szKeyName, 0, &c);
    if (r != SAR_OK)
        return r;
    return export_pub(YES(bSignFlag) ? &c->sign : &c->enc, pbBlob, pulBlobLen);
}

/* e = SM3(Z || data), Z for the default ID, as SKF_DigestInit with a public key gives it */
static void mix_e(const BYTE *x, const BYTE *y, const BYTE *data, ULONG len, BYTE e[32])
{
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    sm2_e_init(md, x, y, NULL, 0);
    EVP_DigestUpdate(md, data, len);
    EVP_DigestFinal_ex(md, e, NULL);
    EVP_MD_CTX_free(md);
}

ULONG SKFEX_ECCSignData_Mix(const char *szUserName, const char *szUserPin, const char *szKeyName, ULONG ulAlgId,
                            BYTE *pbData, ULONG ulDataLen, BYTE *pbSignature, ULONG *pulSignatureLen)
{
    CONTAINER *c;
    BYTE e[32];
    ULONG r = mix_con(szUserName, szUserPin, szKeyName, 0, &c);
    if (r != SAR_OK)
        return r;
    if (!c->sign.set)
        return SAR_KEYNOTFOUNTERR;
    if (!pbSignature || !pulSignatureLen || *pulSignatureLen < sizeof(ECCSIGNATUREBLOB))
        return out_bytes(NULL, sizeof(ECCSIGNATUREBLOB), pbSignature, pulSignatureLen);
    mix_e(c->sign.x, c->sign.y, pbData, ulDataLen, e);
    *pulSignatureLen = sizeof(ECCSIGNATUREBLOB);
    return sm2_sign(c->sign.d, e, 32, (ECCSIGNATUREBLOB *)pbSignature);
}

ULONG SKFEX_ECCVerify_Mix(ULONG ulAlgId, BYTE *pbPubKey, ULONG ulPubKeyLen, BYTE *pbData, ULONG ulDataLen,
                          BYTE *pbSignature, ULONG ulSignatureLen)
{
    ECCPUBLICKEYBLOB *pub = (ECCPUBLICKEYBLOB *)pbPubKey;
    BYTE e[32];
    if (ulPubKeyLen != sizeof *pub || ulSignatureLen != sizeof(ECCSIGNATUREBLOB))
        return SAR_INDATALENERR;
    mix_e(X32(pub->XCoordinate), X32(pub->YCoordinate), pbData, ulDataLen, e);
    return sm2_verify(X32(pub->XCoordinate), X32(pub->YCoordinate), e, 32, (ECCSIGNATUREBLOB *)pbSignature);
}

/* The session key in a cipher blob made to the container's encryption key */
static ULONG mix_session(const char *user, const char *pin, const char *keyName, const BYTE *blob, ULONG len,
                         BYTE key[16])
{
    CONTAINER *c;
    ULONG r = mix_con(user, pin, keyName, 0, &c);
    if (r != SAR_OK)
        return r;
    if (!c->enc.set)
        return SAR_KEYNOTFOUNTERR;
    if (len < sizeof(ECCCIPHERBLOB) || len != sizeof(ECCCIPHERBLOB) + ((ECCCIPHERBLOB *)blob)->CipherLen)
        return SAR_INDATALENERR;
    return session_key(c->enc.d, (const ECCCIPHERBLOB *)blob, key);
}

/* Fills each output that is not NULL and gives the needed length of each that is */
ULONG SKFEX_ExportSessionKey_Encrypt_Mix(const char *szUserName, const char *szUserPin, const char *szKeyName,
                                         ULONG ulAlgId, BLOCKCIPHERPARAM encryptParam, ULONG ulSymmAlgId,
                                         BYTE *pbPubKey, ULONG ulPubKeyLen, BYTE *pbSessionKey,
                                         ULONG *pulSessionKeyLen, BYTE *pbData, ULONG ulDataLen,
                                         BYTE *pbEncryptedData, ULONG *pulEncryptedLen)
{
    ECCPUBLICKEYBLOB *pub = (ECCPUBLICKEYBLOB *)pbPubKey;
    CONTAINER *c;
    BYTE key[16];
    ULONG r = mix_con(szUserName, szUserPin, szKeyName, 0, &c);
    if (r != SAR_OK)
        return r;
    if (ulPubKeyLen != sizeof *pub)
        return SAR_INDATALENERR;
    ECCCIPHERBLOB *cb = malloc(sizeof *cb + 16);
    if (RAND_bytes(key, 16) != 1)
        r = SAR_FAIL;
    if (r == SAR_OK)
        r = sm2_encrypt(X32(pub->XCoordinate), X32(pub->YCoordinate), key, 16, cb);
    if (r == SAR_OK)
        r = out_bytes(cb, sizeof *cb + 16, pbSessionKey, pulSessionKeyLen);
    if (r == SAR_OK)
        r = sm4_one(ulAlgId, 1, key, encryptParam.IV, encryptParam.IVLen, encryptParam.PaddingType, pbData,
                    ulDataLen, pbEncryptedData, pulEncryptedLen);
    free(cb);
    return r;
}

ULONG SKFEX_ImportSessionKey_Encrypt_Mix(const char *szUserName, const char *szUserPin, const char *szKeyName,
                                         ULONG ulAlgId, BLOCKCIPHERPARAM encryptParam, ULONG ulSymmAlgId,
                                         BYTE *pbSessionKey, ULONG ulSessionKeyLen, BYTE *pbData, ULONG ulDataLen,
                                         BYTE *pbEncryptedData, ULONG *pulEncryptedLen)
{
    BYTE key[16];
    ULONG r = mix_session(szUserName, szUserPin, szKeyName, pbSessionKey, ulSessionKeyLen, key);
    if (r != SAR_OK)
        return r;
    return sm4_one(ulAlgId, 1, key, encryptParam.IV, encryptParam.IVLen, encryptParam.PaddingType, pbData,
                   ulDataLen, pbEncryptedData, pulEncryptedLen);
}

ULONG SKFEX_Decrypt_Mix(const char *szUserName, const char *szUserPin, const char *szKeyName, ULONG ulAlgId,
                        BLOCKCIPHERPARAM decryptParam, ULONG ulSymmAlgId, BYTE *pbSessionKey, ULONG ulSessionKeyLen,
                        BYTE *pbEncryptedData, ULONG ulEncryptedLen, BYTE *pbData, ULONG *pulDataLen)
{
    BYTE key[16];
    ULONG r = mix_session(szUserName, szUserPin, szKeyName, pbSessionKey, ulSessionKeyLen, key);
    if (r != SAR_OK)
        return r;
    return sm4_one(ulAlgId, 0, key, decryptParam.IV, decryptParam.IVLen, decryptParam.PaddingType,
                   pbEncryptedData, ulEncryptedLen, pbData, pulDataLen);
}

/* The bag's key: the first 16 bytes of SM3 of the password */
static void bag_key(const char *password, BYTE key[16])
{
    BYTE h[32];
    EVP_Digest(password, strlen(password), h, NULL, EVP_sm3(), NULL);
    memcpy(key, h, 16);
}

/*
 * The key pairs bag: {"signKey":"…","envelopedBlob":"…"}. signKey is the sign private key field
 * (64 bytes) SM4-ECB-encrypted under the password's key, then the sign ECCPUBLICKEYBLOB;
 * envelopedBlob is an ENVELOPEDKEYBLOB of the encryption pair made to the sign public key.
 */
static ULONG bag_make(CONTAINER *c, const char *password, BYTE *out, ULONG *len)
{
    BYTE key[16], field[64] = {0}, sign[64 + sizeof(ECCPUBLICKEYBLOB)];
    ULONG n = 64, r;
    if (!c->sign.set || !c->enc.set)
        return SAR_KEYNOTFOUNTERR;
    bag_key(password, key);
    memcpy(X32(field), c->sign.d, 32);
    pair_to_pub(&c->sign, (ECCPUBLICKEYBLOB *)(sign + 64));
    ENVELOPEDKEYBLOB *env = malloc(sizeof *env + 16);
    if ((r = sm4_one(SGD_SM4_ECB, 1, key, NULL, 0, 0, field, 64, sign, &n)) == SAR_OK
        && (r = make_envelope(&c->enc, c->sign.x, c->sign.y, env)) == SAR_OK) {
        char *s = b64(sign, sizeof sign), *e = b64(env, sizeof *env + 16);
        char *text = malloc(strlen(s) + strlen(e) + 40);
        sprintf(text, "{\"signKey\":\"%s\",\"envelopedBlob\":\"%s\"}", s, e);
        r = out_text(text, out, len);
        free(text);
        free(s);
        free(e);
    }
    free(env);
    return r;
}

/* The text value of "name" in the bag, decoded from Base64; its length, or -1 */
static int bag_field(const char *bag, const char *name, BYTE *out, int max)
{
    char key[32];
    snprintf(key, sizeof key, "\"%s\":\"", name);
    const char *p = strstr(bag, key), *q;
    if (!p || !(q = strchr(p += strlen(key), '"')))
        return -1;
    char *text = strndup(p, q - p);
    int n = unb64(text, out, max);
    free(text);
    return n;
}

/* Installs both pairs of a bag; a sign key that does not match its public key (a wrong password) is refused */
static ULONG bag_import(CONTAINER *c, const BYTE *data, ULONG len, const char *password)
{
    BYTE key[16], field[64], x[32], y[32], sign[64 + sizeof(ECCPUBLICKEYBLOB)];
    ULONG n = 64, r = SAR_INDATAERR;
    char *bag = strndup((const char *)data, len);
    ENVELOPEDKEYBLOB *env = malloc(sizeof *env + 2048);
    ECCPUBLICKEYBLOB *pub = (ECCPUBLICKEYBLOB *)(sign + 64);
    int m = bag_field(bag, "envelopedBlob", (BYTE *)env, sizeof *env + 2048);
    bag_key(password, key);
    if (bag_field(bag, "signKey", sign, sizeof sign) == sizeof sign && m >= (int)sizeof *env
        && m == (int)(sizeof *env + env->ECCCipherBlob.CipherLen)
        && sm4_one(SGD_SM4_ECB, 0, key, NULL, 0, 0, sign, 64, field, &n) == SAR_OK
        && sm2_pub_of(X32(field), x, y) && !memcmp(x, X32(pub->XCoordinate), 32)
        && !memcmp(y, X32(pub->YCoordinate), 32)) {
        PAIR old = c->sign;
        memcpy(c->sign.d, X32(field), 32);
        memcpy(c->sign.x, x, 32);
        memcpy(c->sign.y, y, 32);
        c->sign.set = 1;
        if ((r = import_envelope(c, env)) != SAR_OK)
            c->sign = old;
    }
    free(env);
    free(bag);
    return r;
}

ULONG SKFEX_GenerateKeyPairs(void *hContainer)
{
    CONTAINER *c = con_of(hContainer);
    return c ? new_pairs(c) : SAR_INVALIDHANDLEERR;
}

ULONG SKFEX_DeriveKeyPairs(void *hContainer, const char *szDeriveInfo, BYTE *pbPubKey, ULONG *pulPubKeyLen)
{
    CONTAINER *c = con_of(hContainer);
    return c ? bag_make(c, szDeriveInfo, pbPubKey, pulPubKeyLen) : SAR_INVALIDHANDLEERR;
}

ULONG SKFEX_ImportKeyPairs(void *hContainer, BYTE *pbKeyPair, ULONG ulKeyPairLen, const char *szPassword)
{
    CONTAINER *c = con_of(hContainer);
    return c ? bag_import(c, pbKeyPair, ulKeyPairLen, szPassword) : SAR_INVALIDHANDLEERR;
}

ULONG SKFEX_DeriveKeyPairs_Mix(const char *szUserName, const char *szUserPin, const char *szKeyName,
                               const char *szDeriveInfo, BYTE *pbPubKey, ULONG *pulPubKeyLen)
{
    CONTAINER *c;
    ULONG r = mix_con(szUserName, szUserPin, szKeyName, 0, &c);
    return r == SAR_OK ? bag_make(c, szDeriveInfo, pbPubKey, pulPubKeyLen) : r;
}

ULONG SKFEX_ImportKeyPairs_Mix(const char *szUserName, const char *szUserPin, ULONG ulKeyType, const char *szKeyName,
                               ULONG ulAlgId, ULONG ulKeyBits, const char *szExtInfo, BYTE *pbKeyPair,
                               ULONG ulKeyPairLen, const char *szPassword)
{
    CONTAINER *c;
    ULONG r = mix_con(szUserName, szUserPin, szKeyName, 1, &c);
    return r == SAR_OK ? bag_import(c, pbKeyPair, ulKeyPairLen, szPassword) : r;
}

/* Authorisation text: Base64 of the container's ECCPRIVATEKEYBLOB then its ECCPUBLICKEYBLOB */
ULONG SKFEX_CreateKeyAuth(void *hApp, ULONG ulDirection, BOOL bSignFlag, const char *szUserName,
                          const char *szKeyName, const char *szAuthName, BOOL bExportFlag, ULONG ulAlgId,
                          ULONG ulKeyBits, const char *szExtInfo, const char *szServerName,
                          const char *szServerPort, BYTE *pbAuthData, ULONG *pulAuthDataLen)
{
    HANDLE *h = h_get(hApp, H_APP);
    CONTAINER *c = h ? (CONTAINER *)node_find(h->app->cons, szKeyName) : NULL;
    BYTE auth[sizeof(ECCPRIVATEKEYBLOB) + sizeof(ECCPUBLICKEYBLOB)] = {0};
    ECCPRIVATEKEYBLOB *priv = (ECCPRIVATEKEYBLOB *)auth;
    if (!h)
        return SAR_INVALIDHANDLEERR;
    if (!c)
        return SAR_FILE_NOT_EXIST;
    PAIR *p = YES(bSignFlag) ? &c->sign : &c->enc;
    if (!p->set)
        return SAR_KEYNOTFOUNTERR;
    priv->BitLen = 256;
    memcpy(X32(priv->PrivateKey), p->d, 32);
    pair_to_pub(p, (ECCPUBLICKEYBLOB *)(auth + sizeof *priv));
    char *text = b64(auth, sizeof auth);
    ULONG r = out_text(text, pbAuthData, pulAuthDataLen);
    free(text);
    return r;
}

ULONG SKFEX_ImportKeyAuth(void *hApp, const char *szKeyName, BOOL bSignFlag, const char *szAuthData)
{
    HANDLE *h = h_get(hApp, H_APP);
    BYTE auth[sizeof(ECCPRIVATEKEYBLOB) + sizeof(ECCPUBLICKEYBLOB)];
    ECCPRIVATEKEYBLOB *priv = (ECCPRIVATEKEYBLOB *)auth;
    ECCPUBLICKEYBLOB *pub = (ECCPUBLICKEYBLOB *)(auth + sizeof *priv);
    if (!h)
        return SAR_INVALIDHANDLEERR;
    if (unb64(szAuthData, auth, sizeof auth) != sizeof auth)
        return SAR_INDATAERR;
    CONTAINER *c = (CONTAINER *)node_find(h->app->cons, szKeyName);
    if (!c)
        c = (CONTAINER *)node_add(&h->app->cons, szKeyName, sizeof(CONTAINER));
    PAIR *p = YES(bSignFlag) ? &c->sign : &c->enc;
    memcpy(p->d, X32(priv->PrivateKey), 32);
    memcpy(p->x, X32(pub->XCoordinate), 32);
    memcpy(p->y, X32(pub->YCoordinate), 32);
    p->set = 1;
    return SAR_OK;
}
