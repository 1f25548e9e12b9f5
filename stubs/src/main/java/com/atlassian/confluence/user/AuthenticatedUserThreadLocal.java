// Stand-in for Confluence's AuthenticatedUserThreadLocal: the user logged in on the current thread.
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    /** Sets the current thread's user; null logs it out. */
    public static void set(ConfluenceUser user) {
        USER.set(user);
    }
}
