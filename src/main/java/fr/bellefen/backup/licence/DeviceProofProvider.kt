/*
 * Defines a single operation that signs a challenge string and returns a DeviceProof, or null.
 */
package fr.bellefen.backup.licence

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

interface DeviceProofProvider {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        SignatureException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    /**
     * Callers must handle a null result before using the proof.
     */
    fun signChallenge(challenge: String): DeviceProof?
}
