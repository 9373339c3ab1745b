/*
 * Stand-in for the maker's native SKF library: the device, its applications, PINs, files,
 * containers and certificates, kept in memory for the life of the process.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>
#include "skf.h"

#define DEV_NAME "SKF-STANDIN-0"

NODE *apps;
static char label[33] = "stand-in";
static BYTE authkey[16] = "1234567812345678";
static BYTE challenge[16];
static HANDLE *locker;

static HANDLE **live;
static int nlive, cap;

void *h_new(int type)
{
    HANDLE *h = calloc(1, sizeof *h);
    h->type = type;
    if (nlive == cap)
        live = realloc(live, (cap = cap ? cap * 2 : 64) * sizeof *live);
    live[nlive++] = h;
    return h;
}

HANDLE *h_get(void *h, int type)
{
    for (int i = 0; i < nlive; i++)
        if (live[i] == h)
            return live[i]->type == type ? live[i] : NULL;
    return NULL;
}

void h_free(void *h)
{
    for (int i = 0; i < nlive; i++) {
        if (live[i] != h)
            continue;
        EVP_CIPHER_CTX_free(live[i]->ctx);
        EVP_MD_CTX_free(live[i]->md);
        if (locker == h)
            locker = NULL;
        free(h);
        live[i] = live[--nlive];
        return;
    }
}

/* Ends the handles open on an application or a container that is being deleted */
static void h_end(APP *a, CONTAINER *c)
{
    for (int i = nlive - 1; i >= 0; i--)
        if ((a && live[i]->app == a) || (c && live[i]->con == c))
            h_free(live[i]);
}

NODE *node_find(NODE *list, const char *name)
{
    for (; list; list = list->next)
        if (strcmp(list->name, name) == 0)
            return list;
    return NULL;
}

/* Appends a zeroed node of the given size, so that lists keep the order of creation */
NODE *node_add(NODE **list, const char *name, size_t size)
{
    NODE *n = calloc(1, size);
    strncpy(n->name, name, sizeof n->name - 1);
    while (*list)
        list = &(*list)->next;
    return *list = n;
}

static void node_unlink(NODE **list, NODE *n)
{
    while (*list != n)
        list = &(*list)->next;
    *list = n->next;
}

/* Every output buffer: NULL asks for the size, a short one gets SAR_BUFFER_TOO_SMALL */
ULONG out_bytes(const void *src, ULONG n, BYTE *out, ULONG *len)
{
    if (!len)
        return SAR_INVALIDPARAMERR;
    if (out && *len < n) {
        *len = n;
        return SAR_BUFFER_TOO_SMALL;
    }
    if (out)
        memcpy(out, src, n);
    *len = n;
    return SAR_OK;
}

/* A name list: each name NUL-terminated, then one more NUL */
static ULONG out_names(NODE *list, BYTE *out, ULONG *len)
{
    ULONG n = 1;
    for (NODE *p = list; p; p = p->next)
        n += strlen(p->name) + 1;
    BYTE *buf = calloc(1, n), *q = buf;
    for (NODE *p = list; p; p = p->next)
        q += strlen(strcpy((char *)q, p->name)) + 1;
    ULONG r = out_bytes(buf, n, out, len);
    free(buf);
    return r;
}

/* Text goes out NUL-terminated; the length written back leaves the NUL out */
ULONG out_text(const char *text, BYTE *out, ULONG *len)
{
    ULONG r = out_bytes(text, strlen(text) + 1, out, len);
    if (r == SAR_OK && out)
        *len -= 1;
    return r;
}

ULONG SKF_EnumDev(BOOL bPresent, BYTE *szNameList, ULONG *pulSize)
{
    return out_bytes(DEV_NAME "\0", sizeof(DEV_NAME "\0"), szNameList, pulSize);
}

ULONG SKF_ConnectDev(const char *szName, void **phDev)
{
    if (strcmp(szName, DEV_NAME) != 0)
        return SAR_INVALIDPARAMERR;
    *phDev = h_new(H_DEV);
    return SAR_OK;
}

ULONG SKF_DisConnectDev(void *hDev)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    h_free(hDev);
    return SAR_OK;
}

ULONG SKF_GetDevInfo(void *hDev, DEVINFO *info)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    memset(info, 0, sizeof *info);
    info->Version.major = 1;
    strcpy(info->Manufacturer, "SKF stand-in on OpenSSL libcrypto");
    strcpy(info->Issuer, "SKF stand-in, no key server");
    memcpy(info->Label, label, strlen(label));
    strcpy(info->SerialNumber, DEV_NAME);
    info->HWVersion.major = info->FirmwareVersion.major = 1;
    info->AlgSymCap = SGD_SM4_ECB | SGD_SM4_CBC | SGD_SM4_CFB | SGD_SM4_OFB | SGD_SM4_MAC;
    info->AlgAsymCap = SGD_SM2_1 | 0x00020400; /* signing and SM2_3, encryption */
    info->AlgHashCap = SGD_SM3 | SGD_SHA1 | SGD_SHA256;
    info->DevAuthAlgId = SGD_SM4_ECB;
    return SAR_OK;
}

ULONG SKF_SetLabel(void *hDev, const char *szLabel)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    if (strlen(szLabel) > 32)
        return SAR_INVALIDPARAMERR;
    strcpy(label, szLabel);
    return SAR_OK;
}

/* A lock holds until the same handle unlocks; no other handle waits for it */
ULONG SKF_LockDev(void *hDev, ULONG ulTimeOut)
{
    HANDLE *d = h_get(hDev, H_DEV);
    if (!d)
        return SAR_INVALIDHANDLEERR;
    if (locker && locker != d)
        return SAR_TIMEOUTERR;
    locker = d;
    return SAR_OK;
}

ULONG SKF_UnlockDev(void *hDev)
{
    HANDLE *d = h_get(hDev, H_DEV);
    if (!d)
        return SAR_INVALIDHANDLEERR;
    if (locker == d)
        locker = NULL;
    return SAR_OK;
}

/* The first 16 bytes, zero-padded, are kept as the device authentication challenge */
ULONG SKF_GenRandom(void *hDev, BYTE *pbRandom, ULONG ulRandomLen)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    if (RAND_bytes(pbRandom, ulRandomLen) != 1)
        return SAR_FAIL;
    memset(challenge, 0, 16);
    memcpy(challenge, pbRandom, ulRandomLen < 16 ? ulRandomLen : 16);
    return SAR_OK;
}

/* The caller proves the key by sending SM4-ECB(authentication key, challenge) */
ULONG SKF_DevAuth(void *hDev, BYTE *pbAuthData, ULONG ulLen)
{
    HANDLE *d = h_get(hDev, H_DEV);
    BYTE want[16];
    ULONG n = sizeof want;
    if (!d)
        return SAR_INVALIDHANDLEERR;
    if (sm4_one(SGD_SM4_ECB, 1, authkey, NULL, 0, 0, challenge, 16, want, &n) != SAR_OK)
        return SAR_FAIL;
    if (ulLen != 16 || memcmp(pbAuthData, want, 16) != 0)
        return SAR_FAIL;
    d->authed = 1;
    return SAR_OK;
}

static ULONG dev_authed(void *hDev)
{
    HANDLE *d = h_get(hDev, H_DEV);
    return !d ? SAR_INVALIDHANDLEERR : d->authed ? SAR_OK : SAR_USER_NOT_LOGGED_IN;
}

ULONG SKF_ChangeDevAuthKey(void *hDev, BYTE *pbKeyValue, ULONG ulKeyLen)
{
    ULONG r = dev_authed(hDev);
    if (r != SAR_OK)
        return r;
    if (ulKeyLen != 16)
        return SAR_INVALIDPARAMERR;
    memcpy(authkey, pbKeyValue, 16);
    return SAR_OK;
}

ULONG app_create(const char *name, const char *admin, ULONG atries, const char *user, ULONG utries, APP **out)
{
    if (node_find(apps, name))
        return SAR_APPLICATION_EXISTS;
    if (strlen(admin) > 63 || strlen(user) > 63)
        return SAR_INVALIDPARAMERR;
    APP *a = (APP *)node_add(&apps, name, sizeof(APP));
    strcpy(a->pin[0].pin, admin);
    a->pin[0].max = a->pin[0].left = atries;
    strcpy(a->pin[1].pin, user);
    a->pin[1].max = a->pin[1].left = utries;
    a->pin[0].dflt = a->pin[1].dflt = 1;
    *out = a;
    return SAR_OK;
}

ULONG SKF_CreateApplication(void *hDev, const char *szAppName, const char *szAdminPin, ULONG dwAdminPinRetryCount,
                            const char *szUserPin, ULONG dwUserPinRetryCount, ULONG dwCreateFileRights,
                            void **phApplication)
{
    APP *a;
    ULONG r = dev_authed(hDev);
    if (r == SAR_OK)
        r = app_create(szAppName, szAdminPin, dwAdminPinRetryCount, szUserPin, dwUserPinRetryCount, &a);
    if (r == SAR_OK)
        ((HANDLE *)(*phApplication = h_new(H_APP)))->app = a;
    return r;
}

ULONG SKF_EnumApplication(void *hDev, BYTE *szAppName, ULONG *pulSize)
{
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    return out_names(apps, szAppName, pulSize);
}

void con_delete(APP *a, CONTAINER *c)
{
    h_end(NULL, c);
    node_unlink(&a->cons, &c->n);
    free(c->cert[0]);
    free(c->cert[1]);
    free(c);
}

ULONG SKF_DeleteApplication(void *hDev, const char *szAppName)
{
    ULONG r = dev_authed(hDev);
    APP *a = (APP *)node_find(apps, szAppName);
    if (r != SAR_OK)
        return r;
    if (!a)
        return SAR_APPLICATION_NOT_EXISTS;
    h_end(a, NULL);
    while (a->cons)
        con_delete(a, (CONTAINER *)a->cons);
    while (a->files) {
        SFILE *f = (SFILE *)a->files;
        a->files = f->n.next;
        free(f->data);
        free(f);
    }
    node_unlink(&apps, &a->n);
    free(a);
    return SAR_OK;
}

ULONG SKF_OpenApplication(void *hDev, const char *szAppName, void **phApplication)
{
    APP *a = (APP *)node_find(apps, szAppName);
    if (!h_get(hDev, H_DEV))
        return SAR_INVALIDHANDLEERR;
    if (!a)
        return SAR_APPLICATION_NOT_EXISTS;
    ((HANDLE *)(*phApplication = h_new(H_APP)))->app = a;
    return SAR_OK;
}

ULONG SKF_CloseApplication(void *hApp)
{
    if (!h_get(hApp, H_APP))
        return SAR_INVALIDHANDLEERR;
    h_free(hApp);
    return SAR_OK;
}

/* A match restores the tries; a miss takes one; with none left the PIN is locked */
ULONG pin_check(PIN *p, const char *pin, ULONG *left)
{
    ULONG r = SAR_OK;
    if (p->left == 0)
        return SAR_PIN_LOCKED;
    if (strcmp(p->pin, pin) == 0)
        p->left = p->max;
    else {
        p->left--;
        r = SAR_PIN_INCORRECT;
    }
    if (left)
        *left = p->left;
    return r;
}

/* The PIN of the given type in an open application, or NULL with the status in *r */
static PIN *app_pin(void *hApp, ULONG type, ULONG *r)
{
    HANDLE *h = h_get(hApp, H_APP);
    *r = !h ? SAR_INVALIDHANDLEERR : type > 1 ? SAR_USER_TYPE_INVALID : SAR_OK;
    return *r == SAR_OK ? &h->app->pin[type] : NULL;
}

ULONG SKF_VerifyPIN(void *hApp, ULONG ulPINType, const char *szPIN, ULONG *pulRetryCount)
{
    ULONG r;
    PIN *p = app_pin(hApp, ulPINType, &r);
    return p ? pin_check(p, szPIN, pulRetryCount) : r;
}

ULONG SKF_ChangePIN(void *hApp, ULONG ulPINType, const char *szOldPin, const char *szNewPin, ULONG *pulRetryCount)
{
    ULONG r;
    PIN *p = app_pin(hApp, ulPINType, &r);
    if (!p)
        return r;
    if (strlen(szNewPin) > 63)
        return SAR_INVALIDPARAMERR;
    if ((r = pin_check(p, szOldPin, pulRetryCount)) != SAR_OK)
        return r;
    strcpy(p->pin, szNewPin);
    p->dflt = 0;
    return SAR_OK;
}

ULONG SKF_GetPINInfo(void *hApp, ULONG ulPINType, ULONG *pulMaxRetryCount, ULONG *pulRemainRetryCount,
                     BOOL *pbDefaultPin)
{
    ULONG r;
    PIN *p = app_pin(hApp, ulPINType, &r);
    if (!p)
        return r;
    *pulMaxRetryCount = p->max;
    *pulRemainRetryCount = p->left;
    *pbDefaultPin = p->dflt;
    return SAR_OK;
}

ULONG SKF_UnblockPIN(void *hApp, const char *szAdminPIN, const char *szNewUserPIN, ULONG *pulRetryCount)
{
    ULONG r;
    PIN *admin = app_pin(hApp, 0, &r);
    if (!admin)
        return r;
    if (strlen(szNewUserPIN) > 63)
        return SAR_INVALIDPARAMERR;
    if ((r = pin_check(admin, szAdminPIN, pulRetryCount)) != SAR_OK)
        return r;
    PIN *user = admin + 1;
    strcpy(user->pin, szNewUserPIN);
    user->left = user->max;
    return SAR_OK;
}

/* The named file of an open application, or NULL with the status in *r */
static SFILE *app_file(void *hApp, const char *name, ULONG *r)
{
    HANDLE *h = h_get(hApp, H_APP);
    SFILE *f = h ? (SFILE *)node_find(h->app->files, name) : NULL;
    *r = !h ? SAR_INVALIDHANDLEERR : !f ? SAR_FILE_NOT_EXIST : SAR_OK;
    return f;
}

ULONG SKF_CreateFile(void *hApp, const char *szFileName, ULONG ulFileSize, ULONG dwReadRights, ULONG dwWriteRights)
{
    HANDLE *h = h_get(hApp, H_APP);
    if (!h)
        return SAR_INVALIDHANDLEERR;
    if (strlen(szFileName) >= sizeof(((FILEATTRIBUTE *)0)->FileName))
        return SAR_INVALIDPARAMERR;
    if (node_find(h->app->files, szFileName))
        return SAR_FILE_ALREADY_EXIST;
    SFILE *f = (SFILE *)node_add(&h->app->files, szFileName, sizeof(SFILE));
    f->data = calloc(1, ulFileSize ? ulFileSize : 1);
    f->size = ulFileSize;
    f->rr = dwReadRights;
    f->wr = dwWriteRights;
    return SAR_OK;
}

ULONG SKF_DeleteFile(void *hApp, const char *szFileName)
{
    ULONG r;
    SFILE *f = app_file(hApp, szFileName, &r);
    if (!f)
        return r;
    node_unlink(&((HANDLE *)hApp)->app->files, &f->n);
    free(f->data);
    free(f);
    return SAR_OK;
}

ULONG SKF_EnumFiles(void *hApp, BYTE *szFileList, ULONG *pulSize)
{
    HANDLE *h = h_get(hApp, H_APP);
    return h ? out_names(h->app->files, szFileList, pulSize) : SAR_INVALIDHANDLEERR;
}

ULONG SKF_GetFileInfo(void *hApp, const char *szFileName, FILEATTRIBUTE *pFileInfo)
{
    ULONG r;
    SFILE *f = app_file(hApp, szFileName, &r);
    if (!f)
        return r;
    memset(pFileInfo, 0, sizeof *pFileInfo);
    strcpy(pFileInfo->FileName, f->n.name);
    pFileInfo->FileSize = f->size;
    pFileInfo->ReadRights = f->rr;
    pFileInfo->WriteRights = f->wr;
    return SAR_OK;
}

ULONG SKF_ReadFile(void *hApp, const char *szFileName, ULONG ulOffset, ULONG ulSize, BYTE *pbOutData,
                   ULONG *pulOutLen)
{
    ULONG r;
    SFILE *f = app_file(hApp, szFileName, &r);
    if (!f)
        return r;
    ULONG n = ulOffset >= f->size ? 0 : f->size - ulOffset < ulSize ? f->size - ulOffset : ulSize;
    return out_bytes(f->data + ulOffset, n, pbOutData, pulOutLen);
}

ULONG SKF_WriteFile(void *hApp, const char *szFileName, ULONG ulOffset, BYTE *pbData, ULONG ulSize)
{
    ULONG r;
    SFILE *f = app_file(hApp, szFileName, &r);
    if (!f)
        return r;
    if ((unsigned long long)ulOffset + ulSize > f->size)
        return SAR_INDATALENERR;
    memcpy(f->data + ulOffset, pbData, ulSize);
    return SAR_OK;
}

static ULONG con_open(void *hApp, const char *name, int create, void **phContainer)
{
    HANDLE *h = h_get(hApp, H_APP), *c;
    NODE *n = h ? node_find(h->app->cons, name) : NULL;
    if (!h)
        return SAR_INVALIDHANDLEERR;
    if (create && n)
        return SAR_FILE_ALREADY_EXIST;
    if (create)
        n = node_add(&h->app->cons, name, sizeof(CONTAINER));
    if (!n)
        return SAR_FILE_NOT_EXIST;
    *phContainer = c = h_new(H_CON);
    c->app = h->app;
    c->con = (CONTAINER *)n;
    return SAR_OK;
}

ULONG SKF_CreateContainer(void *hApp, const char *szContainerName, void **phContainer)
{
    return con_open(hApp, szContainerName, 1, phContainer);
}

ULONG SKF_OpenContainer(void *hApp, const char *szContainerName, void **phContainer)
{
    return con_open(hApp, szContainerName, 0, phContainer);
}

ULONG SKF_DeleteContainer(void *hApp, const char *szContainerName)
{
    HANDLE *h = h_get(hApp, H_APP);
    NODE *n = h ? node_find(h->app->cons, szContainerName) : NULL;
    if (!h)
        return SAR_INVALIDHANDLEERR;
    if (!n)
        return SAR_FILE_NOT_EXIST;
    con_delete(h->app, (CONTAINER *)n);
    return SAR_OK;
}

CONTAINER *con_of(void *hContainer)
{
    HANDLE *h = h_get(hContainer, H_CON);
    return h ? h->con : NULL;
}

ULONG SKF_CloseContainer(void *hContainer)
{
    if (!h_get(hContainer, H_CON))
        return SAR_INVALIDHANDLEERR;
    h_free(hContainer);
    return SAR_OK;
}

ULONG SKF_EnumContainer(void *hApp, BYTE *szContainerName, ULONG *pulSize)
{
    HANDLE *h = h_get(hApp, H_APP);
    return h ? out_names(h->app->cons, szContainerName, pulSize) : SAR_INVALIDHANDLEERR;
}

/* 0: empty, 2: holds an SM2 key (1 would be RSA) */
ULONG SKF_GetContainerType(void *hContainer, ULONG *pulContainerType)
{
    HANDLE *h = h_get(hContainer, H_CON);
    if (!h)
        return SAR_INVALIDHANDLEERR;
    *pulContainerType = h->con->sign.set || h->con->enc.set ? 2 : 0;
    return SAR_OK;
}

/* Slot 0 holds the sign certificate, slot 1 the encryption one */
ULONG SKF_ImportCertificate(void *hContainer, BOOL bSignFlag, BYTE *pbCert, ULONG ulCertLen)
{
    HANDLE *h = h_get(hContainer, H_CON);
    if (!h)
        return SAR_INVALIDHANDLEERR;
    int i = YES(bSignFlag) ? 0 : 1;
    free(h->con->cert[i]);
    h->con->cert[i] = malloc(ulCertLen ? ulCertLen : 1);
    memcpy(h->con->cert[i], pbCert, ulCertLen);
    h->con->certlen[i] = ulCertLen;
    return SAR_OK;
}

ULONG SKF_ExportCertificate(void *hContainer, BOOL bSignFlag, BYTE *pbCert, ULONG *pulCertLen)
{
    HANDLE *h = h_get(hContainer, H_CON);
    if (!h)
        return SAR_INVALIDHANDLEERR;
    int i = YES(bSignFlag) ? 0 : 1;
    if (!h->con->cert[i])
        return SAR_CERTNOTFOUNTERR;
    return out_bytes(h->con->cert[i], h->con->certlen[i], pbCert, pulCertLen);
}
