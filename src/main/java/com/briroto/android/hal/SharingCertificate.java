/*
 * Supplies account-sharing values. The certificate text is built on first request and cached in a
 * static field, while the token and name are passed through CoreFactory.createString on every
 * call.
 */
package com.briroto.android.hal;

import com.briroto.android.core.CoreFactory;

/**
 * Holds the self-signed certificate used for account sharing.
 */
class SharingCertificate
{
    public static final int KEY_LENGTH = 128;

    private static String certificate;

    public static String getCertificate()
    {
        // The string is built only on the first call; later calls return the same cached instance.
        if (certificate == null) {
            // The sixteen 64-character chunks total 1024 characters, which fits the preset
            // capacity of 1200, so the builder never has to grow.
            certificate = (new StringBuilder(1200)).append("MIIC/DCCAmWgAwIBAgIJAOehbVU7DVKNMA0GCSqGSIb3DQEBBQUAMIGWMQswCQYD")
                                                   .append("VQQGEwJVUzELMAkGA1UECAwCV0ExEDAOBgNVBAcMB1NlYXR0bGUxEDAOBgNVBAoM")
                                                   .append("B0dseW1wc2UxFDASBgNVBAsMC0RldmVsb3BtZW50MSAwHgYDVQQDDBdHbHltcHNl")
                                                   .append("IEFjY291bnQgU2hhcmluZzEeMBwGCSqGSIb3DQEJARYPb3BzQGdseW1wc2UuY29t")
                                                   .append("MB4XDTEzMDIwNjIzMzIzNVoXDTIzMDIwNDIzMzIzNVowgZYxCzAJBgNVBAYTAlVT")
                                                   .append("MQswCQYDVQQIDAJXQTEQMA4GA1UEBwwHU2VhdHRsZTEQMA4GA1UECgwHR2x5bXBz")
                                                   .append("ZTEUMBIGA1UECwwLRGV2ZWxvcG1lbnQxIDAeBgNVBAMMF0dseW1wc2UgQWNjb3Vu")
                                                   .append("dCBTaGFyaW5nMR4wHAYJKoZIhvcNAQkBFg9vcHNAZ2x5bXBzZS5jb20wgZ8wDQYJ")
                                                   .append("KoZIhvcNAQEBBQADgY0AMIGJAoGBAKmW6hLPj43ePz8hf9NnpIFiwzhloyt7BKFk")
                                                   .append("6Ix76xD6n/6vXop9jON1h/JAxoi9diUxaCMQdaVgFudbR1mjWy/Iypso7ib+r45B")
                                                   .append("9aw840NU+IGG1MuCJKlsdoBdyv2DjTTwyKDb3tKNot301W4LxNPkj8rrOmhPuX6R")
                                                   .append("i/sGa4Y5AgMBAAGjUDBOMB0GA1UdDgQWBBT5sER12T7XE00TCVCLLyJKaHXdOjAf")
                                                   .append("BgNVHSMEGDAWgBT5sER12T7XE00TCVCLLyJKaHXdOjAMBgNVHRMEBTADAQH/MA0G")
                                                   .append("CSqGSIb3DQEBBQUAA4GBAEbjdXDWmuZmhC8GIiqWaoB6USu0JGTCzf3ySPr3DbXZ")
                                                   .append("AOX5DyV3lVpK31VvA4opg1RnsWhX4soAV2nsozECRMkOJq7pf4k+a4VPbQe1Qbpv")
                                                   .append("qvSp0ZQg7iMYyiRO+PhfwOQi2UzvR/x2iUH/+7vOtQ3vBiZC7tm4W94UVyankkMT")
                                                   .toString();
        }
        return certificate;
    }

    public static String getSharingToken()
    {
        // Unlike the certificate, the result is not cached; createString runs on each call.
        return CoreFactory.createString("YOUR_SHARING_TOKEN");
    }

    public static String getSharingName()
    {
        // Like the token, this passes a fixed literal through CoreFactory.createString each time
        // it is called.
        return CoreFactory.createString("Briroto Account Sharing");
    }
}
