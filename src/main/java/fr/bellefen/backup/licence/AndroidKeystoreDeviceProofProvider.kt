/*
 * Signs each challenge with one device-bound P-256 key pair. The pair is created under the alias
 * on the first call and then reused on every later call.
 */
package fr.bellefen.backup.licence

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * An EC key kept in the Android Keystore for this device signs each challenge (SHA256withECDSA);
 * the public key goes out as PEM and the signature in Base64.
 */
class AndroidKeystoreDeviceProofProvider(
    private val alias: String = "techniphone_device_key",
) : DeviceProofProvider {
    override fun signChallenge(challenge: String): DeviceProof {
        // The AndroidKeyStore instance must be loaded, with no input stream, before its aliases
        // and entries can be queried.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (!keyStore.containsAlias(alias)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
            }.generateKeyPair()
        }
        // Keystore entries have no password, hence the null. The public key comes from the
        // certificate the keystore stores for the pair.
        val privateKey = keyStore.getKey(alias, null) as PrivateKey
        val publicKey = keyStore.getCertificate(alias).publicKey
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(challenge.toByteArray(Charsets.UTF_8))
            sign()
        }
        // publicKey.encoded is an X.509 SubjectPublicKeyInfo, matching the "PUBLIC KEY" header.
        // The MIME encoder breaks the Base64 text into 64-character lines with \n, as PEM expects,
        // while the signature is encoded on a single line.
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(publicKey.encoded) +
            "\n-----END PUBLIC KEY-----"
        return DeviceProof(publicKeyPem = pem, signatureBase64 = Base64.getEncoder().encodeToString(signature))
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
    }
}
