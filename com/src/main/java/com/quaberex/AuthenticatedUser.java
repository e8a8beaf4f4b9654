/*
 * Holds the user name and password for the service header as a JAXB-bound bean; field access makes
 * JAXB read the fields directly, and propOrder puts username before password in the XML.
 */
package com.quaberex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** The plug-in service's user, sent in the SOAP header of each request. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthenticatedUser", propOrder = {"username", "password"})
public class AuthenticatedUser {
    // Neither field has a default, so a value never set stays null.
    protected String username;
    protected String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }
}
