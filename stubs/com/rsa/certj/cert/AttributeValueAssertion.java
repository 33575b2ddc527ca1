/*
 * Stand-in for the RSA Cert-J attribute value assertion (the RSA libraries are not available
 * here): one attribute of a distinguished name and its string value.
 */
package com.rsa.certj.cert;

public class AttributeValueAssertion
{
    /** Attribute type of the common name (CN). */
    public static final int COMMON_NAME = 0;

    private final String value;

    AttributeValueAssertion(String value)
    {
        this.value = value;
    }

    public String getStringAttribute()
    {
        return value;
    }
}
