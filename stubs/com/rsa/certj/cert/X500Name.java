/*
 * Stand-in for the RSA Cert-J distinguished name (the RSA libraries are not available here),
 * reading the name through javax.naming.ldap.
 */
package com.rsa.certj.cert;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X500Name
{
    private static final String[] TYPES = { "CN" };

    private final LdapName name;

    X500Name(X500Principal principal) throws NameException
    {
        try
        {
            name = new LdapName(principal.getName(X500Principal.RFC2253));
        }
        catch (InvalidNameException e)
        {
            throw new NameException(e.getMessage());
        }
    }

    /**
     * @param type an attribute type, such as AttributeValueAssertion.COMMON_NAME
     * @return the name's attribute of that type, or null when it has none
     */
    public AttributeValueAssertion getAttribute(int type) throws NameException
    {
        if (type < 0 || type >= TYPES.length)
            throw new NameException("Unknown attribute type " + type);
        for (int i = name.size() - 1; i >= 0; i--)
        {
            Rdn rdn = name.getRdn(i);
            if (rdn.getType().equalsIgnoreCase(TYPES[type]))
                return new AttributeValueAssertion(String.valueOf(rdn.getValue()));
        }
        return null;
    }
}
