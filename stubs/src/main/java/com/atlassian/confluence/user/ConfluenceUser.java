// Stand-in for Confluence's ConfluenceUser: a user known by name.
package com.atlassian.confluence.user;

public interface ConfluenceUser {
    String getName();
}
