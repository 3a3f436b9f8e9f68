package cn.jiguang.verifysdk.http;

import android.util.Base64;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public class CipherProxy {
	private static Class<?> cipherClass;
	private static Class<?> ivParamSpecClass;
	private static String cipherClassName = new String(
			Base64.decode("amF2YXguY3J5cHRvLkNpcGhlcg==", Base64.NO_WRAP));
	private static String ivParamSpecClassName = new String(Base64
			.decode("amF2YXguY3J5cHRvLnNwZWMuSXZQYXJhbWV0ZXJTcGVj", Base64.NO_WRAP));

	static {
		// A lookup failure is only printed, leaving the class fields null, so every later call
		// throws instead of this block.
		try {
			cipherClass = Class.forName(cipherClassName);
			ivParamSpecClass = Class.forName(ivParamSpecClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the static factory reflectively on each call; the transformation string is passed
	 * through unchanged, and any reflection failure propagates as Throwable.
	 */
	public static final Object createCipher(String transformation) throws Throwable {
		Method method = cipherClass.getDeclaredMethod("getInstance", String.class);
		return method.invoke(cipherClass, transformation);
	}

	/**
	 * Sets mode and key on a cipher object made by createCipher; cipher must be that instance or
	 * the invoke fails.
	 */
	public static final void initCipher(Object cipher, int opmode, Key key)
			throws Throwable {
		Method method = cipherClass.getDeclaredMethod("init",
				int.class, Key.class);
		method.invoke(cipher, opmode, key);
	}

	/**
	 * Same as initCipher but also passes a parameter spec, such as one from newIvParameterSpec.
	 */
	public static final void initCipherWithParams(Object cipher, int opmode,
			Key key, Object params) throws Throwable {
		Method method = cipherClass.getDeclaredMethod("init",
				int.class, Key.class, AlgorithmParameterSpec.class);
		method.invoke(cipher, opmode, key, params);
	}

	/**
	 * Returns the single-shot result for the whole input array; the cast assumes the invoked
	 * method returns byte[].
	 */
	public static final byte[] cipherDoFinal(Object cipher, byte[] input)
			throws Throwable {
		Method method = cipherClass.getDeclaredMethod("doFinal",
				byte[].class);
		return (byte[]) method.invoke(cipher, input);
	}

	/**
	 * Builds the spec reflectively from the raw bytes; if the class lookup in the static block
	 * failed, ivParamSpecClass is null and this throws.
	 */
	public static final Object newIvParameterSpec(byte[] iv) throws Throwable {
		Constructor<?> constructor = ivParamSpecClass
				.getConstructor(byte[].class);
		return constructor.newInstance(iv);
	}
}
