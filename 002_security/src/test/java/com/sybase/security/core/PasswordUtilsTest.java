/*
 * Checks how PasswordUtils writes and checks stored passwords: {TXT} plain text, unsalted {ALG}
 * Base64 digests, and the default salted {SHA-256:salt} form. Each form must accept the password
 * and refuse its prefix s3cret. An empty stored string gives false, while a missing prefix or an
 * unknown algorithm throws PasswordException.
 */
package com.sybase.security.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Stored password forms of core.PasswordUtils: {TXT}, {ALG} and salted digests.
 */
public class PasswordUtilsTest
{
    @Test
    public void encodedPasswordsCheckOnlyTheirPassword() throws Exception
    {
        // The password holds ':' and '}', the separators of the prefix, to show that text after
        // the prefix is not parsed for them.
        char[] pw = "s3cret:}".toCharArray();
        char[] wrong = "s3cret".toCharArray();

        assertEquals("{TXT}s3cret:}", PasswordUtils.getEncodedPassword(pw, "TXT", false));
        assertTrue(PasswordUtils.checkPassword(pw, "{TXT}s3cret:}"));
        // The prefix is matched without regard to case.
        assertTrue(PasswordUtils.checkPassword(pw, "{txt}s3cret:}"));
        assertFalse(PasswordUtils.checkPassword(wrong, "{TXT}s3cret:}"));

        // The unsalted digest is over the UTF-8 bytes of the password.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("s3cret:}".getBytes(StandardCharsets.UTF_8));
        String plainDigest = "{SHA-256}" + Base64.getEncoder().encodeToString(sha);
        assertEquals(plainDigest, PasswordUtils.getEncodedPassword(pw, "SHA-256", false));
        assertTrue(PasswordUtils.checkPassword(pw, plainDigest));
        assertFalse(PasswordUtils.checkPassword(wrong, plainDigest));

        // salted: {SHA-256:<salt>}<digest of salt then password>, a fresh salt each time
        String salted = PasswordUtils.getEncodedPassword(pw);
        assertTrue(salted.startsWith("{SHA-256:"), salted);
        assertNotEquals(salted, PasswordUtils.getEncodedPassword(pw));
        // Skips the 9 characters of {SHA-256: and takes the salt up to the first '}', which Base64
        // text never contains.
        byte[] salt = Base64.getDecoder().decode(salted.substring(9, salted.indexOf('}')));
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(salt);
        assertEquals(Base64.getEncoder().encodeToString(md.digest("s3cret:}".getBytes(StandardCharsets.UTF_8))),
            salted.substring(salted.indexOf('}') + 1));
        assertTrue(PasswordUtils.checkPassword(pw, salted));
        assertFalse(PasswordUtils.checkPassword(wrong, salted));
        // Salting works with MD5 too.
        assertTrue(PasswordUtils.checkPassword(pw, PasswordUtils.getEncodedPassword(pw, "MD5", true)));

        assertFalse(PasswordUtils.checkPassword(pw, ""));
        assertThrows(PasswordUtils.PasswordException.class, () -> PasswordUtils.checkPassword(pw, "s3cret:}"));
        assertThrows(PasswordUtils.PasswordException.class, () -> PasswordUtils.checkPassword(pw, "{NOPE}abc"));
        assertThrows(PasswordUtils.PasswordException.class, () -> PasswordUtils.getEncodedPassword(pw, "NOPE", true));
    }
}
