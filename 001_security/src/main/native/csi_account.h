/*
 * Checks of local Unix accounts, shared by the Unix library (unix_proxy_auth.c) and the
 * Windows-library stand-in (stubs/native/ntproxy_stub.c); both compile csi_account.c.
 */
#ifndef CSI_ACCOUNT_H
#define CSI_ACCOUNT_H

/*
 * Checks the password of a local account against its shadow entry with crypt().
 * Unknown, locked and expired accounts are refused; reading the shadow entry needs root.
 * Returns 0 when the password is accepted, -1 otherwise.
 */
int csi_account_check(const char *user, const char *password);

/*
 * Gets the names of the account's groups, the primary group included.
 * On success *names holds count strings (free them with csi_account_free_groups) and the
 * count is returned; -1 is returned for an unknown account or when memory runs out.
 */
int csi_account_groups(const char *user, char ***names);

void csi_account_free_groups(char **names, int count);

#endif
