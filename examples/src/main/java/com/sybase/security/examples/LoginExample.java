/*
 * Exit status tells the outcome: 2 for a wrong argument count, 0 once login has returned, 1 for a
 * login or security failure. The context is destroyed in a finally block whether or not login
 * succeeds.
 */
package com.sybase.security.examples;

import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.SecException;
import com.sybase.security.callback.UsernamePasswordCallbackHandler;

import java.security.Principal;

import javax.security.auth.login.LoginException;

/**
 * Logs in the user and password given on the command line through the default
 * configuration provider, prints the subject's name and principals, and logs out.
 */
public class LoginExample {

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: LoginExample <user> <password>");
            // Exit at once, since the code below reads args[0] and args[1].
            System.exit(2);
        }
        boolean loggedIn = false;
        try {
            SecContext context = SecContextFactory.newInstance().newContext(
                    new UsernamePasswordCallbackHandler(args[0], args[1].toCharArray()));
            try {
                context.login();
                // Set only after login() returns, so a LoginException leaves the exit status at 1.
                loggedIn = true;
                System.out.println("Subject: " + context.getSubject().getName());
                for (Principal p : context.getSubject().getJAASSubject().getPrincipals()) {
                    System.out.println("Principal: " + p.getName() + " (" + p.getClass().getName() + ")");
                }
            } finally {
                // Runs even when login throws, so the context is released on every path past its
                // creation.
                context.destroy();
            }
            // Printed only if destroy() itself did not throw.
            System.out.println("Logged out.");
        } catch (LoginException e) {
            System.out.println("Login failed: " + e.getMessage());
        } catch (SecException e) {
            System.out.println("Security error: " + e.getMessage());
        }
        System.exit(loggedIn ? 0 : 1);
    }
}
