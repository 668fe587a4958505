/*
 * Cannot be instantiated because its only constructor is private and throws; getCertificateList
 * returns null.
 */
package org.bouncycastle.crypto.tls;

public class Certificate
{
    private Certificate() throws Exception {
        throw new Exception();
    }
    

    public org.bouncycastle.asn1.x509.Certificate[] getCertificateList() {
        return null;
    }
}
