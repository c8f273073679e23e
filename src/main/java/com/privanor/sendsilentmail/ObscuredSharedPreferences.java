/*
 * Wraps another SharedPreferences so that strings and booleans are stored AES-CBC encrypted and
 * read back decrypted. Ints, longs, floats, string sets, getAll and the listeners pass straight
 * through to the wrapped store. The constructor derives one key per instance. The inner Editor's
 * putString and putBoolean call the outer instance's encrypt, and getString and getBoolean call
 * decrypt. Because the key comes only from the device and package, one instance can read what
 * another wrote on the same device. Booleans are stored as encrypted strings, so they can only be
 * read back through this class's getBoolean.
 */
package com.privanor.sendsilentmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences that keep each value AES-encrypted, as Base64 text, in the preferences they
 * wrap. The key is derived from the device's ANDROID_ID and the app's package name, so the values
 * in the file are unreadable elsewhere. Keys stay plain.
 */
public class ObscuredSharedPreferences implements SharedPreferences {

	/**
	 * The wrapped store, holding the Base64 ciphertext under the plain keys; every read and write
	 * ends up here.
	 */
	private final SharedPreferences delegate;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * A 128-bit AES key, set once in the constructor and used by both encrypt and decrypt.
	 */
	private final SecretKeySpec key;

	public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
		this.delegate = delegate;
		String secret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
				+ context.getPackageName();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(UTF8));
			// SHA-256 yields 32 bytes; Arrays.copyOf keeps the first 16, which is the length
			// AES-128 needs.
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			// Rethrown unchecked so the constructor needs no throws clause and the key field can
			// stay final.
			throw new IllegalStateException(e);
		}
	}

	/** Encrypts with a fresh IV, which leads the Base64 text. */
	private String encrypt(String value) {
		try {
			// A new random 16-byte IV (the AES block size) on every call, so the same value
			// written twice gives different stored text.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			// PKCS5 padding rounds the ciphertext up to the next multiple of 16. For example,
			// "false" (5 bytes) becomes 16 bytes, and a 16-byte value becomes 32.
			byte[] sealed = cipher.doFinal(value.getBytes(UTF8));
			// Layout is IV then ciphertext: copyOf grows the IV array to the full length and
			// arraycopy fills it from byte 16 on. For "false" that is 32 bytes, or 44 Base64
			// characters.
			byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
			System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			// NO_WRAP keeps the text on one line; decrypt decodes with the same flag.
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decrypts what encrypt wrote; null for an absent value or one that this key didn't write. */
	private String decrypt(String value) {
		// The getters read with a null default, so an absent key arrives here as null.
		if (value == null) {
			return null;
		}
		try {
			// Malformed Base64 throws IllegalArgumentException, which the catch below turns into
			// null.
			byte[] in = Base64.decode(value, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first 16 bytes are the IV and the rest, from offset 16, is the ciphertext; input
			// shorter than 16 bytes makes the IvParameterSpec throw and yields null.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public String getString(String k, String defValue) {
		// Both an absent key and a value that can't be decrypted lead to defValue.
		String value = decrypt(delegate.getString(k, null));
		return value == null ? defValue : value;
	}

	@Override
	public boolean getBoolean(String k, boolean defValue) {
		String value = decrypt(delegate.getString(k, null));
		// Any decrypted text other than "true" (in any case) parses to false.
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	@Override
	public boolean contains(String k) {
		// Checks only the plain key, so it is true even when the stored value can't be decrypted.
		return delegate.contains(k);
	}

	@Override
	public Editor edit() {
		return new Editor(delegate.edit());
	}

	/**
	 * These go to the delegate unchanged: getAll returns the ciphertext strings of encrypted
	 * entries, and the other types are stored as given.
	 */
	@Override public Map<String, ?> getAll() { return delegate.getAll(); }
	@Override public Set<String> getStringSet(String k, Set<String> defValues) { return delegate.getStringSet(k, defValues); }
	@Override public int getInt(String k, int defValue) { return delegate.getInt(k, defValue); }
	@Override public long getLong(String k, long defValue) { return delegate.getLong(k, defValue); }
	@Override public float getFloat(String k, float defValue) { return delegate.getFloat(k, defValue); }
	@Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { delegate.registerOnSharedPreferenceChangeListener(l); }
	@Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { delegate.unregisterOnSharedPreferenceChangeListener(l); }

	/** Writes encrypted values into the wrapped editor. */
	public class Editor implements SharedPreferences.Editor {
		/**
		 * The delegate's editor; changes stay pending in it until commit or apply.
		 */
		private final SharedPreferences.Editor editor;

		Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@Override
		public Editor putString(String k, String value) {
			// The delegate only ever sees the Base64 ciphertext string.
			editor.putString(k, encrypt(value));
			return this;
		}

		@Override
		public Editor putBoolean(String k, boolean value) {
			// Stored as the encrypted text "true" or "false", so the delegate holds a string under
			// this key, not a boolean.
			editor.putString(k, encrypt(Boolean.toString(value)));
			return this;
		}

		@Override
		public boolean commit() {
			return editor.commit();
		}

		/**
		 * The other value types are written unencrypted.
		 */
		@Override public Editor putStringSet(String k, Set<String> values) { editor.putStringSet(k, values); return this; }
		@Override public Editor putInt(String k, int value) { editor.putInt(k, value); return this; }
		@Override public Editor putLong(String k, long value) { editor.putLong(k, value); return this; }
		@Override public Editor putFloat(String k, float value) { editor.putFloat(k, value); return this; }
		@Override public Editor remove(String k) { editor.remove(k); return this; }
		@Override public Editor clear() { editor.clear(); return this; }
		@Override public void apply() { editor.apply(); }
	}
}
