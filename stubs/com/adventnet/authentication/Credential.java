/*
 * Stand-in for the authentication framework's Credential (com.adventnet.authentication): who a signed-in session
 * belongs to. Sign-in puts it into the session attribute "com.adventnet.authentication.Credential"; sign-in itself
 * is not part of this fragment. Written from its callers in this project.
 */
package com.adventnet.authentication;

import java.io.Serializable;

public class Credential implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long userId;

    public Credential(Long userId) {
        this.userId = userId;
    }

    /**
     * The signed-in user's id (AaaUser.USER_ID).
     */
    public Long getUserId() {
        return userId;
    }
}
