/*
 * Checks of local Unix accounts: password (shadow entry and crypt()) and group names
 * (getgrouplist()). Shared by the Unix library and the Windows-library stand-in.
 */
#define _GNU_SOURCE
#include "csi_account.h"

#include <crypt.h>
#include <errno.h>
#include <grp.h>
#include <pwd.h>
#include <shadow.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CSI_BUFFER_START 1024
#define CSI_BUFFER_MAX (1024 * 1024)

/* Looks up the passwd entry of user; *buffer must be freed by the caller. Returns 0 when found. */
static int csi_getpwnam(const char *user, struct passwd *pwd, char **buffer)
{
    size_t size;
    struct passwd *found = NULL;
    int rc = ERANGE;

    *buffer = NULL;
    for (size = CSI_BUFFER_START; rc == ERANGE && size <= CSI_BUFFER_MAX; size *= 2) {
        char *bigger = realloc(*buffer, size);
        if (bigger == NULL) {
            return -1;
        }
        *buffer = bigger;
        rc = getpwnam_r(user, pwd, *buffer, size, &found);
    }
    return (rc == 0 && found != NULL) ? 0 : -1;
}

/* Looks up the shadow entry of user; *buffer must be freed by the caller. Returns 0 when found. */
static int csi_getspnam(const char *user, struct spwd *spw, char **buffer)
{
    size_t size;
    struct spwd *found = NULL;
    int rc = ERANGE;

    *buffer = NULL;
    for (size = CSI_BUFFER_START; rc == ERANGE && size <= CSI_BUFFER_MAX; size *= 2) {
        char *bigger = realloc(*buffer, size);
        if (bigger == NULL) {
            return -1;
        }
        *buffer = bigger;
        rc = getspnam_r(user, spw, *buffer, size, &found);
    }
    return (rc == 0 && found != NULL) ? 0 : -1;
}

/* Returns a copy of the name of group gid, or NULL when it has none. */
static char *csi_group_name(gid_t gid)
{
    size_t size;
    char *buffer = NULL;
    char *name = NULL;
    struct group grp;
    struct group *found = NULL;
    int rc = ERANGE;

    for (size = CSI_BUFFER_START; rc == ERANGE && size <= CSI_BUFFER_MAX; size *= 2) {
        char *bigger = realloc(buffer, size);
        if (bigger == NULL) {
            break;
        }
        buffer = bigger;
        rc = getgrgid_r(gid, &grp, buffer, size, &found);
    }
    if (rc == 0 && found != NULL) {
        name = strdup(grp.gr_name);
    }
    free(buffer);
    return name;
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
    struct passwd pwd;
    struct spwd spw;
    char *pwbuf = NULL;
    char *spbuf = NULL;
    struct crypt_data *data = NULL;
    const char *hash;
    int result = -1;

    if (user == NULL || password == NULL || *user == '\0') {
        return -1;
    }
    if (csi_getpwnam(user, &pwd, &pwbuf) != 0 || csi_getspnam(user, &spw, &spbuf) != 0) {
        goto done;
    }
    /* An empty hash has no password to check; "!" and "*" mark locked accounts. */
    if (spw.sp_pwdp == NULL || spw.sp_pwdp[0] == '\0' || spw.sp_pwdp[0] == '!' || spw.sp_pwdp[0] == '*') {
        goto done;
    }
    if (csi_expired(&spw)) {
        goto done;
    }
    data = calloc(1, sizeof(struct crypt_data));
    if (data == NULL) {
        goto done;
    }
    hash = crypt_r(password, spw.sp_pwdp, data);
    if (hash != NULL && hash[0] != '*' && strcmp(hash, spw.sp_pwdp) == 0) {
        result = 0;
    }
    explicit_bzero(data, sizeof(struct crypt_data));

done:
    free(data);
    free(spbuf);
    free(pwbuf);
    return result;
}

int csi_account_groups(const char *user, char ***names)
{
    struct passwd pwd;
    char *pwbuf = NULL;
    gid_t *gids = NULL;
    int ngroups = 16;
    int count = 0;
    int i;

    *names = NULL;
    if (user == NULL || csi_getpwnam(user, &pwd, &pwbuf) != 0) {
        free(pwbuf);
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
    free(pwbuf);
    return count;

fail:
    free(gids);
    free(pwbuf);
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
