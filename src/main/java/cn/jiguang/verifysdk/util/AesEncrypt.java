package cn.jiguang.verifysdk.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as
 * single-line Base64. The 16-character password's bytes serve as the key and are also passed as
 * the IV.
 */
public class AesEncrypt {
    public static String encrypt(String source, String password) throws Exception {
    	if(password == null){
    		return null;
    	}
    	// A null password or any length other than 16 returns null instead of throwing.
    	if(password.length()!=16){
    		return null;
    	}
    	byte[] keyBytes = password.getBytes();
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = createIv(password.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] results = cipher.doFinal(source.getBytes());
        return Base64.encodeToString(results, Base64.NO_WRAP);
    }
    
    /**
     * Builds an object by reflection through the public constructor matching argsTypes; createIv
     * uses it to call IvParameterSpec(byte[]).
     */
    private static <T> T createInstance(Class<T> clazz, Object[] args, Class<?>[] argsTypes) throws Exception{
        return clazz.getConstructor(argsTypes).newInstance(args);
    }

    private static IvParameterSpec createIv(byte[] iv) {
        try {
            return createInstance(IvParameterSpec.class, new Object[]{iv}, new Class<?>[]{byte[].class});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any reflection failure is printed and yields a null IV.
        return null;
    }
}
