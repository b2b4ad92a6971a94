/*
 * Static encryption helpers. encrypt/decrypt use one of two built-in keys chosen by isAppKey, the
 * request-message pair uses a caller key, and encryptEncKey wraps a value with RSA-OAEP. Each
 * symmetric method first calls CryptLibUtility and falls back to AES only if that throws. The
 * fallback key is the 16-byte MD5 digest of the key string, and the fallback output is lowercase
 * hex. Every public method is synchronized on the class because setKey writes the shared static
 * secretKey that the fallback reads right after. Failures are mostly printed and end as null or
 * partial output.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class AESUtility {

    /**
     * Written by setKey and read by the encrypt/decrypt fallbacks; class-level locking keeps each
     * set-then-use pair from interleaving with another thread.
     */
    private static SecretKeySpec secretKey;

    private static final String WINE = "APP_KEY_PLACEHOLDER";

    /**
     * UTF-8 bytes are hashed with MD5 into 16 bytes, giving an AES-128 key. If hashing fails,
     * secretKey keeps its previous value.
     */
    public static synchronized void setKey(String text){
        try {
            byte[] key = text.getBytes("UTF-8");
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            key = messageDigest.digest(key);

            secretKey = new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * isInitialCall follows isAppKey: app-key calls pass true, socket-key calls pass false.
     */
    public static synchronized  String encrypt(Context ctx, String plainTextString, boolean isAppKey){
        if(isAppKey){
            return encrypt(ctx, plainTextString, isAppKey, true);
        }else{
            return encrypt(ctx, plainTextString, isAppKey, false);
        }
    }

    /**
     * Result is CryptLibUtility's output, or else the hex of the "AES" cipher using the provider's
     * default mode and padding; null if both fail.
     */
    public static synchronized String encrypt(Context ctx, String plainTextString, boolean isAppKey, boolean isInitialCall){

        String key = "";
        if(isAppKey){
            key = WINE;
        }else{
            key = "SOCKET_KEY_PLACEHOLDER";
        }
        try {
            return CryptLibUtility.encrypt(plainTextString, key, isInitialCall);
        } catch (Exception e){
            setKey(key);
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] enc=cipher.doFinal(plainTextString.getBytes("UTF-8"));

                return bytesToHex(enc);
            } catch (Exception ee) {
            }
        }
        return null;
    }

    /**
     * Uses the socket key.
     */
    public static synchronized String decrypt(Context ctx, String encryptedString){
        return decrypt(ctx, encryptedString,false);
    }

    /**
     * The fallback parses hex through toByte and builds the String with the platform default
     * charset; any fallback failure returns null.
     */
    public static synchronized String decrypt(Context ctx, String encryptedString, boolean isAppKey){
        String key="";
        if(isAppKey){
            key = WINE;
        }else{
            key = "SOCKET_KEY_PLACEHOLDER";
        }
        try {
            return CryptLibUtility.decrypt(encryptedString, key);
        }catch (Exception e){
            setKey(key);
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                byte[] decrypted=cipher.doFinal(toByte(encryptedString));
                return new String(decrypted);
            }catch (Exception ee){
                return null;
            }
        }
    }


    /**
     * Always passes isInitialCall true to CryptLibUtility; the caller's key is used as given.
     */
    public  static synchronized String encryptRequestMessage(String valueToEnc, String key){
        try {
            return CryptLibUtility.encrypt(valueToEnc, key, true);
        } catch (Exception e){
        }

        // Fallback: AES/ECB with an MD5-derived key, hex encoded
        byte[] mEnc = {};
        try {
            mEnc = valueToEnc.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] digestOfPassword = {};
        if(messageDigest != null)
            try {
                digestOfPassword = messageDigest.digest(key.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        byte[] keyBytes = digestOfPassword;
        // A 16-byte digest makes this an AES-128 key; the label passed here is the full
        // transformation string.
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES/ECB/PKCS5Padding");

        int offset=0;
        Cipher cipher=null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        if (cipher != null) {
            try {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        }
        byte[] cipherText = new byte[0];
        if (cipher != null) {
            // getOutputSize reserves room for PKCS5 padding: a 20-byte message gets a 32-byte
            // buffer, and a 16-byte message also gets 32.
            cipherText = new byte[cipher.getOutputSize(mEnc.length)];
        }
        if (cipher != null) {
            try {
                // update writes the whole blocks and returns how many bytes it wrote; doFinal then
                // writes the padded last block starting at that offset.
                offset = cipher.update(mEnc, 0, mEnc.length, cipherText, 0);
            } catch (ShortBufferException e) {
                e.printStackTrace();
            }
        }
        if (cipher != null) {
            try {
                cipher.doFinal(cipherText, offset);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (ShortBufferException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }

        // The whole buffer is hex encoded, so 32 cipher bytes become 64 characters.
        return bytesToHex(cipherText);
    }

    /**
     * The fallback reverses encryptRequestMessage's fallback: hex to bytes, then AES/ECB/PKCS5
     * with the MD5 key. It returns null when the cipher can't be built or the padding or block
     * length is wrong.
     */
    public  static synchronized String decryptRequestMessage(String encryptedString, String key){
        try {
            return CryptLibUtility.decrypt(encryptedString, key);
        } catch (Exception e){
            byte[] mEnc = toByte(encryptedString);

            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
            byte[] digestOfPassword = {};
            if(messageDigest != null)
                try {
                    digestOfPassword = messageDigest.digest(key.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException exs) {
                    exs.printStackTrace();
                }

            byte[] keyBytes = digestOfPassword;
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES/ECB/PKCS5Padding");

            Cipher cipher=null;
            try {
                cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            } catch (NoSuchAlgorithmException es) {
                es.printStackTrace();
            } catch (NoSuchPaddingException ef) {
                ef.printStackTrace();
            }
            if (cipher != null) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, secretKey);
                } catch (InvalidKeyException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                if (cipher != null) {
                    byte[] enc = cipher.doFinal(mEnc);
                    encryptedString = new String(enc);
                    return encryptedString;
                }
            } catch (IllegalBlockSizeException e1) {
                e1.printStackTrace();
            } catch (BadPaddingException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * RSA with OAEP padding over the UTF-8 bytes, returned as Base64Utility output. If any step
     * fails, `enc` stays empty and the empty array is what gets encoded.
     */
    public static synchronized String encryptEncKey(String encKeyValue, PublicKey publicKey){
        byte[] enc = {};
        Cipher cipher=null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        if (cipher != null) {
            try {
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        }

        try {
            if (cipher != null) {
                enc = cipher.doFinal(encKeyValue.getBytes("UTF-8"));
            }
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64Utility.encode(enc);
    }


    /**
     * Each byte becomes two lowercase digits; %02x on a byte is unsigned, so -1 gives "ff" and 10
     * gives "0a".
     */
    private static String bytesToHex(byte[] bytes) {
        ByteHexConversionUtility.ByteArrayToHexString(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {

            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * Reads two characters per byte: "0aff" gives {10, -1}. With an odd length the last character
     * is ignored, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }
}
