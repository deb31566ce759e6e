/*
 * Each endpoint reads its input (a user name in the path, the Authc header or a LunaToken body),
 * checks the service account where that is required, then asks the LunaWebSecurityManager or its
 * realms and writes the answer through xml(..). Every failed service-account check gets the same
 * 401 body from unauthorized(), and both purge calls answer through purged(..). User and
 * authorization lookups use the first LunaRealm only, while cache purges reach every
 * WebServiceRealm.
 */
package com.selmevia.security.server;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.security.permission.PermissionManager;
import com.selmevia.security.realm.LunaRealm;
import com.selmevia.security.server.realm.WebServiceRealm;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The viewer's security web service, called by WebServiceClientRealm (the editor's sign-in) at
 * /luna/servlet/service/... (the webServiceClientRealm.* settings). Apart from
 * authc, every call must carry the service account (sys.username, sys.password): in the Authc header
 * (Base64 of "name:password") for the GET calls, in the posted lunaToken for the cache purges.
 * Bodies are the JAXB XML that the client's marshaller reads.
 */
@Controller
public class SecurityServiceController {

	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	protected LunaWebSecurityManager securityManager;

	/**
	 * If this is empty, isServiceAccount refuses every caller.
	 */
	@Value("${sys.username}")
	protected String sysUsername;
	@Value("${sys.password}")
	protected String sysPassword;

	/**
	 * Checks the posted credentials through the realms. It runs as a fresh subject, so the caller's
	 * own session never stands in for the password.
	 */
	@RequestMapping(value = "/service/authc", method = RequestMethod.POST)
	public ResponseEntity<String> authenticate(@RequestBody String body, HttpServletRequest request) {
		LunaToken lunaToken = readToken(body);
		// The token holds the posted password; the finally block clears it whatever the outcome.
		final IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(lunaToken.getUsername(),
				lunaToken.getPassword());
		// The client may forward the end user's address; when it sends none, the address of the
		// calling client is used instead.
		token.setIpAddress(StringUtils.isNotEmpty(lunaToken.getIpAddress()) ? lunaToken.getIpAddress() : request.getRemoteAddr());

		LunaAuthenticationInfo result = new LunaAuthenticationInfo();
		result.setUsername(lunaToken.getUsername());
		try {
			Subject subject = new Subject.Builder(securityManager).buildSubject();
			// execute binds the new subject to the thread only for this call, so a realm that
			// reads SecurityUtils.getSubject(), such as WebServiceRealm, sees an unauthenticated
			// subject and checks the password.
			CredentialsAuthenticationInfo info = subject.execute(() -> securityManager.getCredentialsAuthenticationInfo(token));
			Authenticable authenticable = info.getAauthenticable();
			// Only a User counts as authenticated; any other Authenticable gives a result with no
			// user.
			result.setAuthenticated(authenticable instanceof User);
			if (authenticable instanceof User) {
				result.setUser((User) authenticable);
			}
		} catch (Exception e) {
			// Failures are not passed to the client as errors: the response is still 200, carrying
			// the exception message, and setAuthenticated is never called.
			logger.debug("authenticate(..) failed for username = " + lunaToken.getUsername() + ": " + e.getMessage());
			result.setMessage(e.getMessage());
		} finally {
			token.clear();
		}
		return xml(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/service/authz/{user:.+}", method = RequestMethod.GET)
	public ResponseEntity<String> authorization(@PathVariable("user") String username,
			@RequestHeader(value = "Authc", required = false) String authc) {
		if (!isServiceAccount(authc)) {
			return unauthorized();
		}
		LunaAuthorizationInfo result = new LunaAuthorizationInfo();
		for (Realm r : securityManager.getRealms()) {
			if (r instanceof LunaRealm) {
				LunaRealm realm = (LunaRealm) r;
				// getAuthorizationInfo can answer from the realm's authorization cache, which the
				// authz purge call empties.
				AuthorizationInfo info = realm.getAuthorizationInfo(new SimplePrincipalCollection(username, r.getName()));
				if (info != null) {
					// Here authenticated only means that the realm still knows the user; no
					// password is checked.
					result.setAuthenticated(realm.getUser(username) != null);
					// Roles and permissions are copied into new sets, empty when the realm gave
					// none, so the marshalled result never holds null collections.
					result.setRoles(info.getRoles() != null ? new HashSet<String>(info.getRoles()) : new HashSet<String>());
					result.setPermissions(info.getStringPermissions() != null ? new HashSet<String>(info.getStringPermissions())
							: new HashSet<String>());
					result.setSuperAdmin(result.getRoles().contains(PermissionManager.getRoleSuperAdmin()));
					if (info instanceof CredentialsAuthorizationInfo) {
						result.setCredentialsId(((CredentialsAuthorizationInfo) info).getCredentialsId());
					}
				}
				// The loop stops at the first LunaRealm whether or not it returned info; a null
				// info leaves the result at its defaults.
				break;
			}
		}
		return xml(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/service/checkSsl", method = RequestMethod.GET)
	public ResponseEntity<String> checkSsl(@RequestHeader(value = "Authc", required = false) String authc) {
		if (!isServiceAccount(authc)) {
			return unauthorized();
		}
		// The body is the text "true" or "false", labelled as JSON.
		return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(String.valueOf(securityManager.isSslEnabled()));
	}

	@RequestMapping(value = "/service/{user:.+}", method = RequestMethod.GET)
	public ResponseEntity<String> user(@PathVariable("user") String username,
			@RequestHeader(value = "Authc", required = false) String authc) {
		if (!isServiceAccount(authc)) {
			return unauthorized();
		}
		User user = null;
		// A failed lookup is logged and treated like an unknown user: 404 with an empty body.
		try {
			user = securityManager.getUser(username);
		} catch (RuntimeException e) {
			logger.debug("user(..): " + e.getMessage());
		}
		if (user == null) {
			return new ResponseEntity<String>(HttpStatus.NOT_FOUND);
		}
		return xml(user, HttpStatus.OK);
	}

	@RequestMapping(value = "/service/cache/authz/purge", method = RequestMethod.POST)
	public ResponseEntity<String> purgeAuthorizationCache(@RequestBody String body) {
		LunaToken lunaToken = readToken(body);
		// The purge calls carry the service account inside the posted token, not in the Authc
		// header.
		if (!isServiceAccount(lunaToken.getUsername(), lunaToken.getPassword())) {
			return unauthorized();
		}
		for (Realm r : securityManager.getRealms()) {
			if (r instanceof WebServiceRealm) {
				((WebServiceRealm) r).clearAllCachedAuthorizationInfo();
			}
		}
		return purged(lunaToken.getUsername());
	}

	@RequestMapping(value = "/service/cache/authc/{user:.+}", method = RequestMethod.POST)
	public ResponseEntity<String> purgeAuthenticationCache(@PathVariable("user") String username, @RequestBody String body) {
		LunaToken lunaToken = readToken(body);
		if (!isServiceAccount(lunaToken.getUsername(), lunaToken.getPassword())) {
			return unauthorized();
		}
		// Only the named user's authentication entry is dropped, in each WebServiceRealm.
		for (Realm r : securityManager.getRealms()) {
			if (r instanceof WebServiceRealm) {
				((WebServiceRealm) r).clearCachedAuthenticationInfo(username);
			}
		}
		return purged(lunaToken.getUsername());
	}

	protected boolean isServiceAccount(String authc) {
		if (StringUtils.isEmpty(authc)) {
			return false;
		}
		// The split is at the first colon, so the password may itself contain colons, e.g. a
		// decoded "svc:a:b" gives name "svc" and password "a:b"; a decoded value with no colon
		// fails.
		String decoded = new String(Base64.decode(authc), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		return colon >= 0 && isServiceAccount(decoded.substring(0, colon), decoded.substring(colon + 1));
	}

	protected boolean isServiceAccount(String username, String password) {
		// Both settings must be present: an empty sysUsername or a null sysPassword refuses
		// everyone, and both comparisons are exact and case-sensitive.
		return StringUtils.isNotEmpty(sysUsername) && sysUsername.equals(username) && sysPassword != null
				&& sysPassword.equals(password);
	}

	private static LunaToken readToken(String body) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// With these features the parser rejects any DOCTYPE and never resolves external
			// entities, so the body is read only as plain XML for LunaToken.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return JAXB.unmarshal(new SAXSource(factory.newSAXParser().getXMLReader(),
					new InputSource(new StringReader(body))), LunaToken.class);
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup errors surface as the unchecked DataBindingException, the same type
			// JAXB.unmarshal throws for a body it cannot read.
			throw new DataBindingException(e);
		}
	}

	protected ResponseEntity<String> purged(String username) {
		LunaAuthenticationInfo result = new LunaAuthenticationInfo();
		result.setUsername(username);
		// authenticated is set to true only to report that the purge ran; the username echoed back
		// is the service account's, not the purged user's.
		result.setAuthenticated(true);
		return xml(result, HttpStatus.OK);
	}

	protected ResponseEntity<String> unauthorized() {
		LunaAuthenticationInfo result = new LunaAuthenticationInfo();
		result.setMessage("Service credentials required.");
		return xml(result, HttpStatus.UNAUTHORIZED);
	}

	/**
	 * JAXB's default context is used for the body's class, so every type passed here must be
	 * JAXB-bindable.
	 */
	protected ResponseEntity<String> xml(Object body, HttpStatus status) {
		StringWriter writer = new StringWriter();
		JAXB.marshal(body, writer);
		return ResponseEntity.status(status).contentType(MediaType.APPLICATION_XML).body(writer.toString());
	}
}
