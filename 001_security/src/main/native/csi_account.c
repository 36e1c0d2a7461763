/*
 * Checks of local Unix accounts: password (shadow entry and crypt()) and group names
 * (getgrouplist()). Shared by the Unix library and the Windows-library stand-in.
 */
#define _GNU_SOURCE
#include "csi_account.h"

#include <crypt.h>
#include <grp.h>
#include <pwd.h>
#include <shadow.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Room for one passwd, shadow or group entry's strings. */
#define CSI_BUFFER_SIZE 65536

/* Returns a copy of the name of group gid, or NULL when it has none. */
static char *csi_group_name(gid_t gid)
{
    char buffer[CSI_BUFFER_SIZE];
    struct group grp;
    struct group *found = NULL;

    if (getgrgid_r(gid, &grp, buffer, sizeof(buffer), &found) != 0 || found == NULL) {
        return NULL;
    }
    return strdup(grp.gr_name);
}

/* True when the shadow entry marks the account or its password as expired. */
static int csi_expired(const struct spwd *spw)
{
    long today = (long) (time(NULL) / (24L * 60 * 60));

    if (spw->sp_expire >= 0 && today >= spw->sp_expire) {
        return 1;
    }
    /* A last change of 0 means the password must be changed before use. */
    if (spw->sp_lstchg == 0) {
        return 1;
    }
    if (spw->sp_lstchg > 0 && spw->sp_max >= 0 && today > spw->sp_lstchg + spw->sp_max) {
        return 1;
    }
    return 0;
}

int csi_account_check(const char *user, const char *password)
{
    char pwbuf[CSI_BUFFER_SIZE];
    char spbuf[CSI_BUFFER_SIZE];
    struct passwd pwd;
    struct passwd *pwfound = NULL;
    struct spwd spw;
    struct spwd *spfound = NULL;
    struct crypt_data *data;
    const char *hash;
    int result = -1;

    if (user == NULL || password == NULL || *user == '\0') {
        return -1;
    }
    if (getpwnam_r(user, &pwd, pwbuf, sizeof(pwbuf), &pwfound) != 0 || pwfound == NULL
        || getspnam_r(user, &spw, spbuf, sizeof(spbuf), &spfound) != 0 || spfound == NULL) {
        return -1;
    }
    /* An empty hash has no password to check; "!" and "*" mark locked accounts. */
    if (spw.sp_pwdp == NULL || spw.sp_pwdp[0] == '\0' || spw.sp_pwdp[0] == '!' || spw.sp_pwdp[0] == '*') {
        return -1;
    }
    if (csi_expired(&spw)) {
        return -1;
    }
    data = calloc(1, sizeof(struct crypt_data));
    if (data == NULL) {
        return -1;
    }
    hash = crypt_r(password, spw.sp_pwdp, data);
    if (hash != NULL && hash[0] != '*' && strcmp(hash, spw.sp_pwdp) == 0) {
        result = 0;
    }
    explicit_bzero(data, sizeof(struct crypt_data));
    free(data);
    return result;
}

int csi_account_groups(const char *user, char ***names)
{
    char pwbuf[CSI_BUFFER_SIZE];
    struct passwd pwd;
    struct passwd *pwfound = NULL;
    gid_t *gids = NULL;
    int ngroups = 16;
    int count = 0;
    int i;

    *names = NULL;
    if (user == NULL || getpwnam_r(user, &pwd, pwbuf, sizeof(pwbuf), &pwfound) != 0 || pwfound == NULL) {
        return -1;
    }
    for (;;) {
        gid_t *bigger = realloc(gids, ngroups * sizeof(gid_t));
        int wanted = ngroups;
        if (bigger == NULL) {
            goto fail;
        }
        gids = bigger;
        /* On a short buffer getgrouplist returns -1 and sets ngroups to the number needed. */
        if (getgrouplist(user, pwd.pw_gid, gids, &ngroups) >= 0) {
            break;
        }
        if (ngroups <= wanted) {
            ngroups = wanted * 2;
        }
    }
    *names = calloc(ngroups > 0 ? ngroups : 1, sizeof(char *));
    if (*names == NULL) {
        goto fail;
    }
    /* The list includes the primary group; a group id without a name is left out. */
    for (i = 0; i < ngroups; i++) {
        char *name = csi_group_name(gids[i]);
        if (name != NULL) {
            (*names)[count++] = name;
        }
    }
    free(gids);
    return count;

fail:
    free(gids);
    return -1;
}

void csi_account_free_groups(char **names, int count)
{
    int i;

    if (names == NULL) {
        return;
    }
    for (i = 0; i < count; i++) {
        free(names[i]);
    }
    free(names);
}
