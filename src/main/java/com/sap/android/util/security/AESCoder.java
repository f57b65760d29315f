package com.sap.android.util.security;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.misc.Misc;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-level key scheme. A PBKDF2 key derived from the application password wraps a random AES data
 * key stored under ek.bin. Each entry is encrypted with that data key and its own IV.
 */
public class AESCoder {
	
	private static final String AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";
	/**
	 * Changing the KDF, salt length, iteration count or key length makes an existing ek.bin
	 * impossible to unwrap with the same password.
	 */
	private static final String PBKDF2 = "PBKDF2WithHmacSHA1";
	private static final String AES = "AES";
	/**
	 * Used both as the PBKDF2 output size and as the AES data key size: 256 bits, 32 bytes.
	 */
	private static final int KEY_LENGTH = 256;
	private static final String UTF8_ENCODING = "UTF-8";
	private static final int IV_LENGTH = 16;
	private static final String SHA256 = "SHA-256";
	private static final int SHA256_LENGTH = 32;
	private static final String RANDOM_APP_PWD_KEY = "ap.bin";
	private static final String ENC_KEY_KEY = "ek.bin";
	/**
	 * clear relies on these prefixes to find data entries.
	 */
	private static final String IV_DATA_PREFIX = "iv_";
	private static final String ENC_DATA_PREFIX = "ed_";
	private static final String ID_DATA_ENC_KEY = "iv.bin";
	private static final String PBE_SALT_KEY = "slt.bin";
	private static final int SALT_LENGTH = 16;
	private static final int ITERATION_COUNT = 2048;
	
	private final Storage storage;
	private final byte[] pbeSaltBytes;
	private final IvParameterSpec ivDataEncKeyParams;
	private final SecretKey dataEncKey;
	private SecretKey pbeKey;
	
	private static final CharsetEncoder UTF8Encoder = Charset.forName(UTF8_ENCODING).newEncoder();
	private static final CharsetDecoder UTF8Decoder = Charset.forName(UTF8_ENCODING).newDecoder();
	
	private static byte[] generateRandomBytes(final int length) {
		final byte[] b = new byte[length];
		new SecureRandom( ).nextBytes(b);
		return b;
	}
	
	private static SecretKey derivePBEncryptionKey(final char[] password, final byte[] salt, final int iterations, final int keyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
	    final PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterations, keyLength);
	    final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBKDF2);
	    final byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
	    // Clears only the copy held by the spec; the caller's array is left as is.
	    keySpec.clearPassword();
	    return new SecretKeySpec(keyBytes, AES);
	}
	
	private static byte[] encryptData(final byte[] dataBytes, final SecretKey dataEncKey, final IvParameterSpec ivParams) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		final Cipher dcipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
		dcipher.init(Cipher.ENCRYPT_MODE, dataEncKey, ivParams);
		return dcipher.doFinal(dataBytes);
	}

	private static byte[] decryptData(final String identifier, final byte[] dataBytes, final SecretKey dataEncKey, final IvParameterSpec ivParams) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] result;
		try {
		final Cipher dcipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
		dcipher.init(Cipher.DECRYPT_MODE, dataEncKey, ivParams);
		result = dcipher.doFinal(dataBytes);
		} catch ( Exception ex ) {
			// Failures are logged and turned into null, so get returns null both for absent and
			// for undecryptable data.
			Logger.e(AESCoder.class, "Error while decrypting content of "+identifier+": "+ Misc.toHexString(dataBytes), ex);
			return null;
		}
		return result;
	}
	
	private static byte[] encryptDataWithIntegrityProtection(final byte[] dataBytes, final SecretKey dataEncKey, final IvParameterSpec ivParams) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		final MessageDigest dgst = MessageDigest.getInstance(SHA256);
		final byte[] dataDigest = dgst.digest(dataBytes);
		final Cipher dcipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
		dcipher.init(Cipher.ENCRYPT_MODE, dataEncKey, ivParams);
		final byte[] input = combineBytes( dataDigest, dataBytes );
		return dcipher.doFinal(input);
	}

	private static byte[] decryptDataWithIntegrityProtection(final byte[] dataBytes, final SecretKey dataEncKey, final IvParameterSpec ivParams) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		final Cipher dcipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
		dcipher.init(Cipher.DECRYPT_MODE, dataEncKey, ivParams);
		final byte[] decryptedData = dcipher.doFinal(dataBytes);
		// Decrypted layout is a 32-byte SHA-256 digest of the payload followed by the payload. For
		// a 32-byte data key that is 64 bytes of plaintext, which PKCS5 pads to 80 bytes of
		// ciphertext.
		final byte[] dataDigest = Arrays.copyOfRange(decryptedData, 0, SHA256_LENGTH);
		final byte[] data = Arrays.copyOfRange(decryptedData, SHA256_LENGTH, decryptedData.length);

		final MessageDigest dgst = MessageDigest.getInstance(SHA256);
		final byte[] actDataDigest = dgst.digest(data);
		// A digest mismatch is thrown as BadPaddingException so the constructor treats it like a
		// padding failure and reports both as "Wrong password."
		if ( !Arrays.equals(dataDigest, actDataDigest) ) {
			throw new BadPaddingException("Wrong digest");
		}
		return data;
		
	}

	private static SecretKey generateDataEncryptionKey() throws NoSuchAlgorithmException {
		final KeyGenerator kgen = KeyGenerator.getInstance(AES);
		kgen.init(KEY_LENGTH);
		return kgen.generateKey();
	}

	private static SecretKey restoreDataEncryptionKey(final byte[] dataEncKeyBytes) {
		return new SecretKeySpec(dataEncKeyBytes, AES);
	}

	private static byte[] combineBytes(final byte[] b1, final byte[] b2) {
		final byte[] res = new byte[b1.length + b2.length];
		System.arraycopy(b1, 0, res, 0, b1.length);
		System.arraycopy(b2, 0, res, b1.length, b2.length);
		return res;
	}

	/**
	 * Upon call, check if datasafe has enough information to initialize. If not - create necessary information
	 * 
	 * @param storage
	 *            storage implementation
	 * @param appPwd
	 *            application password
	 */
	public AESCoder(final Storage storage, final CharSequence appPwd) throws Exception {
		this.storage = storage;
		final char[] appPassword;
		if ( appPwd != null ) {
			// user-provided application password
			appPassword = convert(appPwd);
		} else {
			// auto-generate application password
			final byte[] randomAppPasswordBytes = ensureContent(RANDOM_APP_PWD_KEY, UUID.randomUUID().toString().getBytes( "UTF-8" ));
			appPassword = convert(randomAppPasswordBytes);
		}
		// Initialize salt-PBE key
		pbeSaltBytes = ensureContent(PBE_SALT_KEY, SALT_LENGTH);
		pbeKey = derivePBEncryptionKey(appPassword, pbeSaltBytes, ITERATION_COUNT, KEY_LENGTH);

		// Initialize key-data-encryption key
		final byte[] ivDataEncKeyBytes = ensureContent(ID_DATA_ENC_KEY, IV_LENGTH);
		ivDataEncKeyParams = new IvParameterSpec(ivDataEncKeyBytes);
		// The presence of ek.bin decides between unwrapping an existing data key and creating a
		// new one.
		if ( storage.contains(ENC_KEY_KEY) ) {
			// Data encryption key exist - now initialize data crypto.
			// Decrypt data encryption key with PBE key and stored IV
			final byte[] encryptedDataEncKeyBytes = storage.get(ENC_KEY_KEY);
			try {
				final byte[] dataEncKeyBytes = decryptDataWithIntegrityProtection(encryptedDataEncKeyBytes, pbeKey, ivDataEncKeyParams);
				dataEncKey = restoreDataEncryptionKey(dataEncKeyBytes);
			} catch ( final BadPaddingException bpex ) {
				throw new IllegalArgumentException("Wrong password.", bpex);
			}
		} else {
			// Data encryption key does not exist yet - now initialize data crypto
			dataEncKey = generateDataEncryptionKey();
			final byte[] encryptedDataEncKeyBytes = encryptDataWithIntegrityProtection(dataEncKey.getEncoded(), pbeKey, ivDataEncKeyParams);
			storage.put(ENC_KEY_KEY, encryptedDataEncKeyBytes);
		}
	}

	private char[] convert(final CharSequence appPwd) {
		final int length = appPwd.length();
		final char[] result = new char[length];
		for( int i=0; i<length; i++ ) {
			result[i] = appPwd.charAt(i);
		}
		return result;
	}
	
	/**
	 * Check if password is correct or not
	 * 
	 * @param appPwd
	 * @throws Exception
	 */
	public boolean checkPassword( final CharSequence appPwd ) throws Exception {
		final char[] appPassword;
		if (appPwd != null) {
			// user-provided application password
			if (storage.contains(RANDOM_APP_PWD_KEY)) {
				return false;
			}
			appPassword = convert(appPwd);
		} else {
			// auto-generate application password
			if (!storage.contains(RANDOM_APP_PWD_KEY)) {
				return false;
			}
			final byte[] randomAppPasswordBytes = ensureContent(RANDOM_APP_PWD_KEY, UUID.randomUUID().toString().getBytes("UTF-8"));
			appPassword = convert(randomAppPasswordBytes);
		}
		// Initialize salt-PBE key
		final byte[] checkPbeSaltBytes = ensureContent(PBE_SALT_KEY, SALT_LENGTH);
		final SecretKey checkPbeKey = derivePBEncryptionKey(appPassword, checkPbeSaltBytes, ITERATION_COUNT, KEY_LENGTH);
		// Both keys come from SecretKeySpec, whose equals compares the algorithm and the key
		// bytes.
		return checkPbeKey.equals(pbeKey);
	}
	
	/**
	 * Check if AESCoder is initialized
	 * 
	 * @param storage
	 */
	public static boolean isInitialized(Storage storage) {
		// The salt is written by every constructor call, so its presence marks an initialized
		// store.
		return storage.contains(PBE_SALT_KEY);
	}
	
	/**
	 * Check if application password is required
	 * 
	 * @param storage
	 */
	public static boolean isAppPasswordRequired(Storage storage) {
		return !storage.contains(RANDOM_APP_PWD_KEY);
	}

	/**
	 * Change application password, if old password is correct
	 * 
	 * @param oldPwd
	 * @param newPwd
	 * @throws Exception
	 */
	public boolean changePassword(final CharSequence oldPwd, final CharSequence newPwd) throws Exception {
		if (!checkPassword(oldPwd)) {
			return false;
		}

		if (oldPwd == null) {
			storage.remove(RANDOM_APP_PWD_KEY);
		}

		final char[] appPassword;
		if (newPwd != null) {
			// user-provided application password
			appPassword = convert(newPwd);
		} else {
			// auto-generate application password
			final byte[] randomAppPasswordBytes = ensureContent(RANDOM_APP_PWD_KEY, UUID.randomUUID().toString()
					.getBytes("UTF-8"));
			appPassword = convert(randomAppPasswordBytes);
		}
		// Initialize salt-PBE key
		final SecretKey tmpPbeKey = derivePBEncryptionKey(appPassword, pbeSaltBytes, ITERATION_COUNT, KEY_LENGTH);
		final byte[] encryptedDataEncKeyBytes = encryptDataWithIntegrityProtection(dataEncKey.getEncoded(), tmpPbeKey,
				ivDataEncKeyParams);
		storage.put(ENC_KEY_KEY, encryptedDataEncKeyBytes);
		pbeKey = tmpPbeKey;
		return true;
	}

	/**
	 * Removes encrypted data and all data in this datastore.
	 * 
	 * @param storage 
	 */
	public static void clear(Storage storage) {
		// Removes all entry data and then the four key-material entries. The next constructor
		// creates a new salt, IV and data key.
		for( String key : storage.keys() ) {
			if ( key.startsWith(ENC_DATA_PREFIX) ) {
				storage.remove(key);
			} else if ( key.startsWith(IV_DATA_PREFIX) ) {
				storage.remove(key);
			}
		}
		storage.remove(RANDOM_APP_PWD_KEY);
		storage.remove(PBE_SALT_KEY);
		storage.remove(ID_DATA_ENC_KEY);
		storage.remove(ENC_KEY_KEY);
	}
	
	/**
	 * Put bytes with given key into storage.
	 *
	 * @param key
	 *            key of data
	 * @param dataBytes
	 *            data to store. If null, existing data will be removed.
	 */
	public void put(final String key, final byte[] dataBytes) throws Exception {
		
		if (dataBytes != null) {
			// Initialization Vector, random per data set 
			final byte[] dataIV = generateRandomBytes(IV_LENGTH);
			// Every put gets a fresh 16-byte IV, stored under iv_ + key beside the ciphertext
			// under ed_ + key.
			storage.put(IV_DATA_PREFIX + key, dataIV);
			
			// Encrypt data
			final byte[] encDataBytes = encryptData(dataBytes, dataEncKey, new IvParameterSpec(dataIV));
			storage.put(ENC_DATA_PREFIX + key, encDataBytes);
		} else {
			storage.remove(IV_DATA_PREFIX + key);
			storage.remove(ENC_DATA_PREFIX + key);
		}
	}

	/**
	 * Get bytes of given key from storage
	 * 
	 * @param key
	 *            key
	 * @return bytes or null, if no such data exists
	 * @throws Exception
	 */
	public byte[] get(final String key) throws Exception {
		final String dataKey = ENC_DATA_PREFIX + key;
		if ( storage.contains( dataKey ) ) {
			final byte[] encDataBytes = storage.get(dataKey);
			final String ivKey = IV_DATA_PREFIX + key;
			if ( storage.contains( ivKey ) ) {
				final byte[] dataIV = storage.get(ivKey);
				return decryptData( dataKey, encDataBytes, dataEncKey, new IvParameterSpec(dataIV) );
			} else {
				// Ciphertext without its IV cannot be decrypted, so the entry is dropped and null
				// returned.
				storage.remove(ENC_DATA_PREFIX + key);
			}
		}
		return null;
	}
	
	
	/**
	 * Check if element with given key exists in data store
	 * 
	 * @param key
	 *            data key
	 * @return true, if data exists, otherwise false
	 */
	public boolean contains(final String key) {
		// An entry counts as present only when both the ciphertext and its IV exist.
		return storage.contains( ENC_DATA_PREFIX + key ) && storage.contains( IV_DATA_PREFIX + key );
	}

	/**
	 * Returns stored data, storing new random data if missing or of a different length.
	 * 
	 * @param fileName
	 *            key of data
	 * @param defaultLength
	 *            default length
	 * @return new random data (if not existing), or existing data
	 */
	private synchronized byte[] ensureContent(final String fileName, final int defaultLength) {
		final byte[] defData = generateRandomBytes(defaultLength);
		return ensureContent(fileName, defData);
	}

	/**
	 * Returns stored data, storing the given data if missing or of a different length.
	 * 
	 * @param key
	 *            data key
	 * @param newContentIfNotExists
	 *            expected data
	 * @return new data (if not existing or not expected), or existing data
	 */
	private synchronized byte[] ensureContent(final String key, final byte[] newContentIfNotExists) {
		if ( storage.contains( key ) ) {
			final byte[] result = storage.get( key );
			// A stored value whose length differs from the expected one is overwritten by the
			// given content. The stored value is kept only when the lengths match.
			if (result.length != newContentIfNotExists.length) {
				storage.put(key, newContentIfNotExists);
				return newContentIfNotExists;
			}
			return result;
		} else {
			storage.put(key, newContentIfNotExists);
			return newContentIfNotExists;
		}
	}

	private static char[] convert(final byte[] content) throws CharacterCodingException {
		if ( content == null ) {
			return null;
		}
		// The decoder reports malformed UTF-8 as a CharacterCodingException instead of replacing
		// it.
		final CharBuffer charBuffer = UTF8Decoder.decode(ByteBuffer.wrap(content));
		final char[] charArray = new char[charBuffer.limit()];
		charBuffer.get(charArray);
		charBuffer.clear();
		return charArray;
	}

	
	/**
	 * Interface definition for the storage.
	 * 
	 */
	public static interface Storage {
		boolean contains( String key );
		byte[] get( String key );
		void put( String key, byte[] data );
		void remove( String key );
		Collection<String> keys();
	}

}
