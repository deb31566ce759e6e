package com.selmevia.insight.web.utils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Signs and reads the HS256 JSON web tokens the viewer hands out (shared chat results, internal
 * service calls). The key comes from the setting "jwt.secret" in luna.properties; without it a
 * random key is made, and tokens then hold only until the program restarts.
 */
public class JwtDecoder {

    private static final Log log = LogFactory.getLog(JwtDecoder.class);

    public static final String SECRET_PROPERTY = "jwt.secret";

    private static SecretKey key;

    private static synchronized SecretKey getKey() {
        if (key == null) {
            String secret = System.getProperty(SECRET_PROPERTY);
            if (StringUtils.isEmpty(secret)) {
                Properties props = new Properties();
                try (InputStream in = JwtDecoder.class.getClassLoader().getResourceAsStream("luna.properties")) {
                    if (in != null) {
                        props.load(in);
                    }
                } catch (IOException e) {
                    log.error("Could not read luna.properties", e);
                }
                secret = props.getProperty(SECRET_PROPERTY);
            }
            byte[] keyBytes;
            if (StringUtils.isNotEmpty(secret)) {
                try {
                    // hashed, so any secret gives the 256 bits HS256 needs
                    keyBytes = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                log.warn("No " + SECRET_PROPERTY + " set: tokens are signed with a random key until restart");
                keyBytes = new byte[32];
                new SecureRandom().nextBytes(keyBytes);
            }
            key = Keys.hmacShaKeyFor(keyBytes);
        }
        return key;
    }

    /**
     * @param claims the token's claims
     * @param validityMillis how long the token stays valid
     */
    public static String generateToken(Map<String, Object> claims, long validityMillis) {
        long now = System.currentTimeMillis();
        return Jwts.builder().setClaims(claims).setIssuedAt(new Date(now)).setExpiration(new Date(now + validityMillis))
                .signWith(getKey(), SignatureAlgorithm.HS256).compact();
    }

    /**
     * @return the claims of a token signed with the key
     * @throws io.jsonwebtoken.JwtException when the token is malformed, expired or signed otherwise
     */
    public static Claims decodeToken(String token) {
        return Jwts.parserBuilder().setSigningKey(getKey()).build().parseClaimsJws(token).getBody();
    }
}
