/*
 * Cannot be instantiated because its only constructor is private and always throws.
 */
package org.bouncycastle.crypto.tls;

public class CertificateRequest
{
    private CertificateRequest() throws Exception {
        throw new Exception();
    }
}
