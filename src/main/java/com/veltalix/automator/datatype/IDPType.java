/*
 * Names the identity provider kinds that the SAML handling tells apart.
 */
package com.veltalix.automator.datatype;

/**
 * Identity providers whose SAML metadata or messages need special handling.
 */
public enum IDPType {
    generic,
    azure,
    okta
}
