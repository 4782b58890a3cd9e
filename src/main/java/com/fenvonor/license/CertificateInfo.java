package com.fenvonor.license;

/**
 * Details of a certificate, as the keystore classes read them and CertificateDialog shows them.
 */
public final class CertificateInfo
{
    /**
     * Fields start as "" so a partly read certificate still gives printable values.
     */
    public String alias = "";
    public String issuer = "";
    public String subject = "";
    public String notBefore = "";
    public String notAfter = "";
    public String serialNumber = "";
}
