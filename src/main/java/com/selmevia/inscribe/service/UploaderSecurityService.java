package com.selmevia.inscribe.service;

import com.selmevia.inscribe.domain.UploaderSecurity;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;

public class UploaderSecurityService {
	@Value("${uploaderSecurityService.sharedSecretKey:}")
	protected String sharedSecretKey;

	protected LRUCache privateKeyCache;

	protected int maxPrivateKeyCache = 5000;

	protected int expiredTicketThreshold = 2500;

	protected boolean initialized = false;

	protected int expiredInDays = 3; // tickets expire after this many days

	protected static final String SEP = "]|#";

	private static final Logger logger = Logger.getLogger(UploaderSecurityService.class);

	public UploaderSecurityService() {
	}

	public synchronized void initialize() {
		if (!initialized) {
			this.privateKeyCache = new LRUCache(maxPrivateKeyCache);
			initialized = true;
		}
	}

	/**
	 * Generate a unique private key based on the original (encrypted) request
	 * string passed in, and remember it in the cache.
	 * 
	 * @param requestString
	 * @return the private key, or null on failure
	 */
	public String generatePrivateKey(String requestString, String algorithm, HttpServletRequest request) {
		String key = null;
		try {
			requestString = PasswordEncryptUtils.decrypt(requestString, sharedSecretKey, algorithm);
			while (true) {
				key = PasswordEncryptUtils.digest(requestString + SEP + sharedSecretKey);
				// if the key is in the cache, regenerate.
				synchronized (this.privateKeyCache) {
					if (!privateKeyCache.contains(key)) {
						// add key into cache
						privateKeyCache.put(key, new UploaderSecurity(requestString, System.currentTimeMillis(),
								request.getRemoteAddr()));
						if (this.privateKeyCache.size() > expiredTicketThreshold) {
						}
						logger.debug("privateKeyCache size():" + privateKeyCache.size());
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return key;
	}

	/**
	 * Checks if the private key is valid or not.
	 * 
	 * @param privateKey
	 * @param originalRequestString
	 * @return
	 */
	public static boolean isPrivateKeyValid(String privateKey, String originalRequestString, String sharedSecretKey) {
		boolean isValid = false;
		try {
			String strToCheck = originalRequestString + SEP + sharedSecretKey;
			if (PasswordEncryptUtils.matches(strToCheck, privateKey)) {
				isValid = true;
			}
		} catch (Exception e) {
		}
		return isValid;
	}

	/**
	 * Use the privateKey to generate a ticket.
	 * 
	 * @param username
	 * @param privateKey
	 * @return
	 */
	public static String generateTicket(String username, String privateKey, String algorithm) {
		String ticket = null;
		try {
			ticket = PasswordEncryptUtils.encrypt(username, privateKey, algorithm);
		} catch (Exception e) {
		}
		return ticket;
	}

	/**
	 * Given a ticket, if there is a private key such that the decrypt of the
	 * ticket with that key is equal to the cached username then returns true;
	 * else false.
	 * 
	 * @param ticket
	 * @param algorithm
	 * @param ipAddress
	 * @return
	 */
	public synchronized boolean isTicketValid(String ticket, String algorithm, String ipAddress) {
		boolean isValid = false;

		if (StringUtils.isBlank(ticket))
			return false;

		List<String> pks = (List) privateKeyCache.getKeys();
		for (String pk : pks) {
			try {
				String username = PasswordEncryptUtils.decrypt(ticket, pk, algorithm);
				UploaderSecurity us = (UploaderSecurity) privateKeyCache.get(pk);

				if (StringUtils.equals(username, us.getUsername())
						&& StringUtils.equals(ipAddress, us.getRequestersIPAddress())
						&& (!isExpired(us.getCreatedTimeStamp()))) {
					isValid = true;
					break;
				}
			} catch (Exception e) {
			}
		}
		return isValid;
	}

	/**
	 * Given a ticket, if there is a private key such that the decrypt of the
	 * ticket with that key is equal to the cached username then returns that
	 * username; else null.
	 * 
	 * @param ticket
	 * @param algorithm
	 * @param ipAddress
	 * @return
	 */
	public synchronized String getUsername(String ticket, String algorithm, String ipAddress) {
		List<String> pks = (List) privateKeyCache.getKeys();
		for (String pk : pks) {
			try {
				String username = PasswordEncryptUtils.decrypt(ticket, pk, algorithm);
				UploaderSecurity us = (UploaderSecurity) privateKeyCache.get(pk);

				if (StringUtils.equals(username, us.getUsername())
						&& StringUtils.equals(ipAddress, us.getRequestersIPAddress())
						&& (!isExpired(us.getCreatedTimeStamp()))) {
					return username;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Given a ticket, if there is a private key such that the decrypt of the
	 * ticket with that key is equal to the cached username then remove the
	 * private key from the cache.
	 * 
	 * @param ticket
	 * @param algorithm
	 * @param ipAddress
	 */
	public synchronized void removeTicket(String ticket, String algorithm, String ipAddress) {
		List<String> pks = (List) privateKeyCache.getKeys();
		for (String pk : pks) {
			try {
				String username = PasswordEncryptUtils.decrypt(ticket, pk, algorithm);
				UploaderSecurity us = (UploaderSecurity) privateKeyCache.get(pk);

				if (StringUtils.equals(username, us.getUsername())
						&& StringUtils.equals(ipAddress, us.getRequestersIPAddress())
						&& (!isExpired(us.getCreatedTimeStamp()))) {
					// match has found
					privateKeyCache.remove(pk);
					break;
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}

	/**
	 * Remove all tickets that are expired from the cache.
	 */
	@SuppressWarnings("unused")
	private void removeExpiredTickets() {
		List<String> pks = (List) privateKeyCache.getKeys();
		List<String> pkscopy = new ArrayList<String>();
		for (String pk : pks) {
			pkscopy.add(pk);
		}
		UploaderSecurity us;
		for (String pk : pkscopy) {
			us = (UploaderSecurity) privateKeyCache.get(pk);
			if (isExpired(us.getCreatedTimeStamp())) {
				privateKeyCache.remove(pk);
			}
		}
	}

	/**
	 * Given a creation time stamp in epoch milliseconds, check if it is expired
	 * or not.
	 * 
	 * @param startTimeMilli
	 * @return
	 */
	private boolean isExpired(long startTimeMilli) {
		long currentTimeMilli = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startTimeMilli);
		c.add(Calendar.DATE, this.expiredInDays);
		long expiredTimeMilli = c.getTimeInMillis();
		if (!(currentTimeMilli > startTimeMilli && currentTimeMilli < expiredTimeMilli))
			return true;
		return false;
	}

	public int getTicketCount() {
		return this.privateKeyCache.size();
	}

	public void setMaxPrivateKeyCache(int maxPrivateKeyCache) {
		this.maxPrivateKeyCache = maxPrivateKeyCache;
	}

	public void setExpiredTicketThreshold(int expiredTicketThreshold) {
		this.expiredTicketThreshold = expiredTicketThreshold;
	}

	public void setExpiredInDays(int expiredInDays) {
		this.expiredInDays = expiredInDays;
	}

	public void setSharedSecretKey(String sharedSecretKey) {
		this.sharedSecretKey = sharedSecretKey;
	}
}
