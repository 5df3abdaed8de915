/*
 * Encrypts and decrypts strings with AES, keyed by the MD5 digest of a password, and exchanges the
 * ciphertext as Base64 text; it also produces Base64 message digests. encrypt and decrypt derive
 * the key the same way, so text encrypted under one password decrypts only with that password.
 * Neither method keeps state between calls, and the stored event is not used by them.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto implements IBase {
    public IEvent event;

    @Override // com.lanrino.ioioscript.IBase
    public void SetId(String id) {
    }

    public AesCrypto(IEvent event, String type) {
        this.event = event;
        type.toLowerCase();
    }

    public String encrypt(String text, String password) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Encrypting...");
        }
        MessageDigest instance = MessageDigest.getInstance("MD5");
        instance.update(password.getBytes());
        // The 16-byte MD5 digest becomes an AES-128 key. getBytes uses the platform default
        // charset, so both sides must share it.
        byte[] digest = instance.digest();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Mode 1 is Cipher.ENCRYPT_MODE. PKCS5 padding fills to 16-byte blocks, so a 5-byte text
        // yields 16 bytes of ciphertext and a 16-byte text yields 32.
        cipher.init(1, new SecretKeySpec(digest, "AES"));
        byte[] doFinal = cipher.doFinal(text.getBytes());
        // Flag 0 is Base64.DEFAULT, which inserts line breaks; the Base64.decode call in decrypt
        // accepts them.
        return Base64.encodeToString(doFinal, 0);
    }

    public String decrypt(String text, String password) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Decrypting...");
        }
        MessageDigest instance = MessageDigest.getInstance("MD5");
        instance.update(password.getBytes());
        byte[] digest = instance.digest();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        // Mode 2 is Cipher.DECRYPT_MODE, with the same MD5-derived key as encrypt; a wrong
        // password can surface as a BadPaddingException from doFinal.
        cipher.init(2, new SecretKeySpec(digest, "AES"));
        byte[] decode = Base64.decode(text, 0);
        return new String(cipher.doFinal(decode));
    }

    public String hash(String text, String algorithm, String options) throws NoSuchAlgorithmException {
        // A null algorithm falls back to MD5, and an unknown name throws NoSuchAlgorithmException;
        // options must be non-null because it is lowercased.
        MessageDigest digest = MessageDigest.getInstance(algorithm == null ? "MD5" : algorithm);
        digest.update(text.getBytes());
        // "wrap" keeps Base64 line breaks; otherwise the result is a single line.
        if (options.toLowerCase().contains("wrap")) {
            return Base64.encodeToString(digest.digest(), Base64.DEFAULT);
        }
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }
}
