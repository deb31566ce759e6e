/*
 * Hashes and checks strings with Jasypt's string digester, set to SHA-1 over 10000 iterations, and
 * encrypts or decrypts strings with password-based encryption. Each method builds a new digester
 * or encryptor and configures it inside the call, so no crypto state is shared between calls. The
 * no-argument digest and the one-argument matches pass DEFAULT_SALT to their two-argument forms.
 * Null or empty input to digest, encrypt or decrypt returns an empty string before any crypto
 * runs.
 */
package com.selmevia.insight.core.utils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasypt.digest.StandardStringDigester;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimplePBEConfig;
import org.jasypt.exceptions.EncryptionInitializationException;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

public class PasswordEncryptUtils {
	
	protected static final Log logger = LogFactory.getLog(PasswordEncryptUtils.class);
	
	public static final String DEFAULT_DIGEST_ALGORITHM = "SHA-1";
	public static final String DEFAULT_ENCRYPTION_ALGORITHM = "PBEWithMD5AndDES";
	public static final int ITERATIONS =  10000;
	public static final String DEFAULT_SALT = "DEFAULT_SECRET_PLACEHOLDER";
	public static final String DEFAULT_PRIVATE_KEY = "DEFAULT_SECRET_PLACEHOLDER";
	
	

	public synchronized static String digest()
	throws EncryptionOperationNotPossibleException, EncryptionInitializationException 
	{
		return digest(DEFAULT_SALT);
	}
	
	
	
	public synchronized static String digest(String plaintext) 
	throws EncryptionOperationNotPossibleException, EncryptionInitializationException 
	{
		// Null and zero-length input both give an empty result without hashing, so callers cannot
		// tell the two apart.
		if(plaintext == null || (plaintext != null && plaintext.length() == 0)) return "";
		StandardStringDigester digester = new StandardStringDigester();
		digester.setAlgorithm(DEFAULT_DIGEST_ALGORITHM);
		// Algorithm and iteration count must stay identical to those in matches, or digests made
		// here will no longer verify.
		digester.setIterations(ITERATIONS);
		
		return digester.digest(plaintext);
	}
	
	
	
	public synchronized static boolean matches(String digest)
	throws EncryptionOperationNotPossibleException, EncryptionInitializationException {
		return matches(DEFAULT_SALT, digest);
	}
	
	
	public synchronized static boolean matches(String password, String digest)
	throws EncryptionOperationNotPossibleException, EncryptionInitializationException 
	{
		boolean toReturn = false;
		StandardStringDigester digester = new StandardStringDigester();
		digester.setAlgorithm(DEFAULT_DIGEST_ALGORITHM);
		digester.setIterations(ITERATIONS);
		
		// The digester recomputes the digest of password with the same settings and compares it
		// with the stored one.
		if(digester.matches(password, digest)) 
			toReturn = true;
		
		return toReturn;
	}
	
	
	public synchronized static String encrypt(String plaintext, String privateKey, String algorithm)
	throws EncryptionOperationNotPossibleException, EncryptionInitializationException 
	{
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		if(plaintext == null || (plaintext != null && plaintext.length() == 0)) return "";
		
		SimplePBEConfig simplePBEConfig = new SimplePBEConfig();
		// A null algorithm falls back to DEFAULT_ENCRYPTION_ALGORITHM; any other value is passed
		// through unchecked.
		if(algorithm == null) algorithm = DEFAULT_ENCRYPTION_ALGORITHM;
		simplePBEConfig.setAlgorithm(algorithm);
		if(privateKey == null) privateKey = DEFAULT_PRIVATE_KEY;
		// Only a null key takes the default, so an empty key is never set as the password.
		if(!StringUtils.isEmpty(privateKey))
		{
			simplePBEConfig.setPassword(privateKey);
		}
		encryptor.setConfig(simplePBEConfig);
    	return encryptor.encrypt(plaintext);
	}
	
	
	/**
	 * Decryption only succeeds with the same key and algorithm used to encrypt; a mismatch
	 * surfaces as Jasypt's EncryptionOperationNotPossibleException.
	 */
	public synchronized static String decrypt(String encrypted, String privateKey, String algorithm)
	throws EncryptionOperationNotPossibleException, EncryptionInitializationException 
	{
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		if(encrypted == null || (encrypted != null && encrypted.length() == 0)) return "";
		
		SimplePBEConfig simplePBEConfig = new SimplePBEConfig();
		
		// These defaults mirror encrypt, so null arguments on both sides pair up.
		if(algorithm == null) algorithm = DEFAULT_ENCRYPTION_ALGORITHM;
		simplePBEConfig.setAlgorithm(algorithm);
		if(privateKey == null) privateKey = DEFAULT_PRIVATE_KEY;
		if(!StringUtils.isEmpty(privateKey))
		{
			simplePBEConfig.setPassword(privateKey);
		}
		encryptor.setConfig(simplePBEConfig);
    	return encryptor.decrypt(encrypted);
	}
	
	
}
