/*
 * Relays image requests from the web app to a separate chat service over HTTP. Both endpoints
 * choose the service base address the same way. The chat.chatServiceUrl property wins when it is
 * non-empty; otherwise the DAO's host address is used; otherwise an empty string, which leaves the
 * target as a bare path. forwardImage requires an authenticated Shiro subject and turns failures
 * into status codes. relayImageChat attaches a signed token built from the configured password and
 * passes the downstream status and body back unchanged.
 */
package com.selmevia.insight.web.controller;

import com.talrabex.insight.client.security.iface.AuthenticationException;
import com.selmevia.insight.core.dao.http.AIServiceDAO;
import com.selmevia.insight.web.utils.JwtDecoder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import java.net.URI;
import java.net.URLEncoder;

@Controller
public class ChatController extends BaseController {

	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * A single client with default settings is built per controller and reused by both endpoints
	 * across requests.
	 */
	private final RestTemplate restTemplate = new RestTemplate();
	
	@Autowired
	private AIServiceDAO aiServiceDAO;
	
    /**
     * Empty when the property is absent, which makes the DAO's address the fallback in both
     * endpoints.
     */
    @Value("${chat.chatServiceUrl:}")
    private String chatServiceUrl;
    
    /**
     * Placed as the "secret" claim of each token that relayImageChat sends; empty when the
     * property is unset.
     */
    @Value("${chat.password:}")
	private String password;

    @GetMapping("/image-to-text")
    public ResponseEntity<String> forwardImage(@RequestParam("imageUrl") String imgUrl) {
        logger.debug("in forwardImage");

        Subject user = SecurityUtils.getSubject();

        try {
            // Thrown and caught in this same method, so an unauthenticated caller gets a 401
            // carrying the message instead of an exception.
            if (!user.isAuthenticated()) {
                throw new AuthenticationException("Not authenticated.");
            }

            String lunaChatServiceUrl = "";
            if (chatServiceUrl != null && !chatServiceUrl.isEmpty()) {
                lunaChatServiceUrl = chatServiceUrl;
            } else if (aiServiceDAO != null && aiServiceDAO.getLunaAiHostAddress() != null) {
                lunaChatServiceUrl = aiServiceDAO.getLunaAiHostAddress();
            }

            // The image URL is percent-encoded as UTF-8 so characters such as & or a space stay
            // inside the single imageUrl parameter; for example "a b&c" becomes "a+b%26c".
            String targetUrl = lunaChatServiceUrl + "/image-to-text?imageUrl=" + URLEncoder.encode(imgUrl, "UTF-8");
            logger.debug("targetUrl: " + targetUrl);

            // Prepare the request entity with headers
            ResponseEntity<String> response = restTemplate.exchange(
                    URI.create(targetUrl),
                    HttpMethod.GET,
                    new HttpEntity<>(new HttpHeaders()),
                    String.class
            );

            // Return the status and body from the downstream API
            return ResponseEntity.status(response.getStatusCode()).body(response.getBody());

        } catch (AuthenticationException e) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Error: " + e.getMessage());
        } catch (HttpClientErrorException e) {
            // Only 4xx responses keep the service's own status and body here; 5xx and connection
            // failures fall through to the generic 500 branch.
            return ResponseEntity.status(e.getStatusCode()).body(e.getResponseBodyAsString());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Error: " + e.getMessage()); // HTTP 500 for server error
        }
    }
    
    
    @RequestMapping(
            value = "/chat/luna-image-chat",
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
        )
        public ResponseEntity<String> relayImageChat(
                @RequestBody String requestBody,
                @RequestHeader("imageUrl") String imageUrl) {

        logger.info("Relaying /openai-image-chat to child service with imageUrl:" + imageUrl);
        Map<String, Object> payload = new HashMap<>();
        payload.put("secret", password);
        // The lifetime is 3,600,000 ms, that is 60 × 60 × 1000, one hour; a new token is made for
        // every relayed request.
        String newToken = JwtDecoder.generateToken(payload, 3600000L); // Expires in 1 hour

        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The image URL travels as a header because the JSON body is forwarded untouched.
        headers.set("imageUrl", imageUrl);
        headers.set("X-Internal-Secret", newToken);

        HttpEntity<String> entity = new HttpEntity<>(requestBody, headers);

        String lunaChatServiceUrl = "";
        if (chatServiceUrl != null && !chatServiceUrl.isEmpty()) {
            lunaChatServiceUrl = chatServiceUrl;
        } else if (aiServiceDAO != null && aiServiceDAO.getLunaAiHostAddress() != null) {
            lunaChatServiceUrl = aiServiceDAO.getLunaAiHostAddress();
        }
        String targetUrl = lunaChatServiceUrl + "/openai-image-chat";

        // No exception is caught here, so an error status or connection failure from the service
        // propagates out of the handler to Spring's error handling.
        ResponseEntity<String> response = restTemplate.exchange(
            targetUrl,
            HttpMethod.POST,
            entity,
            String.class
        );

        // Pass through the status code and body from the child service
        return ResponseEntity.status(response.getStatusCode()).body(response.getBody());
    }
    

    /**
     * Replaces the property-injected address; a null or empty value makes the DAO address the
     * fallback.
     */
    public void setChatServiceUrl(String chatServiceUrl) {
		this.chatServiceUrl = chatServiceUrl;
	}

	public void setAiServiceDAO(AIServiceDAO aiServiceDAO) {
		this.aiServiceDAO = aiServiceDAO;
	}

	public void setPassword(String password) {
    	this.password = password;
    }
}
