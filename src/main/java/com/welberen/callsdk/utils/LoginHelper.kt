/*
 * Encrypts a password with an RSA public key given as Base64 X.509 bytes, using PKCS#1 v1.5
 * padding, and returns the ciphertext as unwrapped Base64. A bad key, or a password longer than
 * the padding allows, throws to the caller.
 */
package com.welberen.callsdk.utils

import android.util.Base64

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

object LoginHelper {

    /**
     * 用 loginPre 返回的公钥（Base64 编码的 X.509 RSA 公钥）加密密码，结果为 Base64
     */
    fun parsePassword(publicKey: String, password: String): String {
        val keySpec = X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))
        val key = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeToString(cipher.doFinal(password.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
