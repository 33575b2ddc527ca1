/*
 * Stand-in for the RSA Cert-J name exception (the RSA libraries are not available here): a
 * distinguished name that cannot be read.
 */
package com.rsa.certj.cert;

public class NameException extends Exception
{
    public NameException(String msg)
    {
        super(msg);
    }
}
