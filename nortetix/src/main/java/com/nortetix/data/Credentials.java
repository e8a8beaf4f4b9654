/*
 * An immutable, serializable pair of user name and password, both set once in the constructor and
 * read back unchanged through two getters.
 */
package com.nortetix.data;

import java.io.Serializable;

/** A user name and password. */
public class Credentials implements Serializable {
    private final String user;
    private final String password;

    public Credentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
