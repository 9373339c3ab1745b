/*
 * Stand-in for the maker's native SKF smart-key library (GM/T 0016), which with its USB key and
 * key server can't be had here. One device lives in this process's memory; SM2, SM3 and SM4 are
 * done by OpenSSL's libcrypto. The structs mirror the dao classes as JNA lays them out.
 */
#ifndef SKF_STUB_H
#define SKF_STUB_H

#include <stddef.h>
#include <openssl/evp.h>

typedef unsigned int ULONG;
typedef int BOOL;
typedef unsigned char BYTE;

#define SAR_OK                      0
#define SAR_FAIL                    0x0A000001
#define SAR_NOTSUPPORTYETERR        0x0A000003
#define SAR_FILEERR                 0x0A000004
#define SAR_INVALIDHANDLEERR        0x0A000005
#define SAR_INVALIDPARAMERR         0x0A000006
#define SAR_TIMEOUTERR              0x0A00000F
#define SAR_INDATALENERR            0x0A000010
#define SAR_INDATAERR               0x0A000011
#define SAR_KEYNOTFOUNTERR          0x0A00001B
#define SAR_CERTNOTFOUNTERR         0x0A00001C
#define SAR_BUFFER_TOO_SMALL        0x0A000020
#define SAR_PIN_INCORRECT           0x0A000024
#define SAR_PIN_LOCKED              0x0A000025
#define SAR_USER_TYPE_INVALID       0x0A00002A
#define SAR_APPLICATION_EXISTS      0x0A00002C
#define SAR_USER_NOT_LOGGED_IN      0x0A00002D
#define SAR_APPLICATION_NOT_EXISTS  0x0A00002E
#define SAR_FILE_ALREADY_EXIST      0x0A00002F
#define SAR_FILE_NOT_EXIST          0x0A000031

#define SGD_SM4_ECB 0x00000401
#define SGD_SM4_CBC 0x00000402
#define SGD_SM4_CFB 0x00000404
#define SGD_SM4_OFB 0x00000408
#define SGD_SM4_MAC 0x00000410
#define SGD_SM2_1   0x00020100
#define SGD_SM3     0x00000001
#define SGD_SHA1    0x00000002
#define SGD_SHA256  0x00000004

typedef struct { BYTE major, minor; } VERSION;
typedef struct {
    VERSION Version;
    char Manufacturer[64], Issuer[64], Label[32], SerialNumber[32];
    VERSION HWVersion, FirmwareVersion;
    ULONG AlgSymCap, AlgAsymCap, AlgHashCap, DevAuthAlgId, TotalSpace, FreeSpace, MaxECCBufferSize,
          MaxBufferSize;
    BYTE Reserved[64];
} DEVINFO;
typedef struct { char FileName[32]; ULONG FileSize, ReadRights, WriteRights; } FILEATTRIBUTE;
typedef struct { BYTE IV[32]; ULONG IVLen, PaddingType, FeedBitLen; } BLOCKCIPHERPARAM;
typedef struct { ULONG BitLen; BYTE XCoordinate[64], YCoordinate[64]; } ECCPUBLICKEYBLOB;
typedef struct { ULONG BitLen; BYTE PrivateKey[64]; } ECCPRIVATEKEYBLOB;
typedef struct { BYTE r[64], s[64]; } ECCSIGNATUREBLOB;
/* Only CipherLen bytes of Cipher exist: callers may shrink the array */
typedef struct { BYTE XCoordinate[64], YCoordinate[64], HASH[32]; ULONG CipherLen; BYTE Cipher[]; } ECCCIPHERBLOB;
typedef struct {
    ULONG Version, ulSymmAlgID, ulBits;
    BYTE cbEncryptedPriKey[64];
    ECCPUBLICKEYBLOB PubKey;
    ECCCIPHERBLOB ECCCipherBlob;
} ENVELOPEDKEYBLOB;

/* Applications, containers and files are named nodes in singly linked lists */
typedef struct NODE { struct NODE *next; char name[64]; } NODE;
/* An SM2 pair as 32-byte big-endian numbers; set is 0 while the slot is empty */
typedef struct { BYTE d[32], x[32], y[32]; int set; } PAIR;
typedef struct { NODE n; PAIR sign, enc; BYTE *cert[2]; ULONG certlen[2]; } CONTAINER;
typedef struct { NODE n; BYTE *data; ULONG size, rr, wr; } SFILE;
typedef struct { char pin[64]; ULONG max, left; int dflt; } PIN;
typedef struct { NODE n; PIN pin[2]; NODE *files, *cons; } APP;

enum { H_DEV = 1, H_APP, H_CON, H_KEY, H_HASH, H_MAC };
/* Every handle given out; h_get checks that it is live and of the asked type */
typedef struct {
    int type;
    APP *app; CONTAINER *con;         /* H_APP, H_CON */
    int authed;                       /* H_DEV */
    ULONG alg, pad;                   /* H_KEY, H_MAC */
    BYTE key[16];                     /* H_KEY, H_MAC */
    BYTE iv[16], chain[16], buf[16];  /* H_MAC: the IV, the CBC chain and a part block */
    int buflen;                       /* H_MAC: bytes waiting in buf */
    EVP_CIPHER_CTX *ctx;              /* H_KEY after Init */
    EVP_MD_CTX *md;                   /* H_HASH */
} HANDLE;

extern NODE *apps;

void *h_new(int type);
HANDLE *h_get(void *h, int type);
void h_free(void *h);
NODE *node_find(NODE *list, const char *name);
NODE *node_add(NODE **list, const char *name, size_t size);
ULONG out_bytes(const void *src, ULONG n, BYTE *out, ULONG *len);
ULONG out_text(const char *text, BYTE *out, ULONG *len);
ULONG pin_check(PIN *p, const char *pin, ULONG *left);
ULONG app_create(const char *name, const char *admin, ULONG atries, const char *user, ULONG utries, APP **out);
void con_delete(APP *a, CONTAINER *c);
CONTAINER *con_of(void *hContainer);

/* crypto.c */
int sm2_keygen(PAIR *p);
int sm2_pub_of(const BYTE d[32], BYTE x[32], BYTE y[32]);
void pair_to_pub(const PAIR *p, ECCPUBLICKEYBLOB *pub);
ULONG sm2_encrypt(const BYTE *x, const BYTE *y, const BYTE *in, ULONG len, ECCCIPHERBLOB *c);
ULONG sm2_decrypt(const BYTE d[32], const ECCCIPHERBLOB *c, BYTE *out, ULONG *len);
ULONG session_key(const BYTE d[32], const ECCCIPHERBLOB *c, BYTE key[16]);
ULONG sm2_sign(const BYTE d[32], const BYTE *e, ULONG len, ECCSIGNATUREBLOB *sig);
ULONG sm2_verify(const BYTE *x, const BYTE *y, const BYTE *e, ULONG len, const ECCSIGNATUREBLOB *sig);
void sm2_e_init(EVP_MD_CTX *md, const BYTE *x, const BYTE *y, const BYTE *id, ULONG idlen);
ULONG sm4_one(ULONG alg, int enc, const BYTE *key, const BYTE *iv, ULONG ivlen, ULONG pad,
              const BYTE *in, ULONG len, BYTE *out, ULONG *outlen);
ULONG export_pub(const PAIR *p, BYTE *out, ULONG *len);
ULONG import_envelope(CONTAINER *c, const ENVELOPEDKEYBLOB *env);
ULONG make_envelope(const PAIR *pair, const BYTE *x, const BYTE *y, ENVELOPEDKEYBLOB *env);
char *b64(const void *data, int len);
int unb64(const char *text, BYTE *out, int max);

/* The signer ID that SM2 uses when none is given */
#define SM2_DEFAULT_ID "1234567812345678"

/* A curve number's 32 bytes, right-aligned in a blob's 64-byte field */
#define X32(f) ((f) + 32)

/* BOOL arguments, Java's boolean and Define.TRUE alike */
#define YES(b) ((b) != 0)

#endif
