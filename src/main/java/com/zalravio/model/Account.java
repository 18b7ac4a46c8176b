/*
 * Serializable user record; the parsers shown fill only userId, userName and password, leaving
 * lastTime and isAutoLogin at zero.
 */
package com.zalravio.model;

import java.io.Serializable;

public class Account implements Serializable {

    private static final long serialVersionUID = 2307523601797609944L;

    public int userId;
    public String password;
    public String userName;
    public long lastTime;
    public long isAutoLogin;
    
}
