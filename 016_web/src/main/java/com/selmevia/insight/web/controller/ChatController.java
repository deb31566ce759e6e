/*
 * Handles GET /image-to-text by checking that the current Shiro subject is authenticated and
 * relaying the imageUrl parameter to the same path on the configured chat service. It returns that
 * service's status and body as a string. Every exception, including the not-authenticated one
 * thrown here, becomes a 500 response carrying the exception message.
 */
package com.selmevia.insight.web.controller;

import com.talrabex.insight.client.security.iface.AuthenticationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;

@Controller
public class ChatController extends BaseController {

    protected final Log logger = LogFactory.getLog(getClass());

    private final RestTemplate restTemplate = new RestTemplate();

    private String chatServiceUrl;

    @GetMapping("/image-to-text")
    public ResponseEntity<String> forwardImage(@RequestParam("imageUrl") String imgUrl) {
        System.out.println("in forwardImage");
        logger.warn("in forwardImage");
        Subject user = SecurityUtils.getSubject();
        try {
            // Check authentication
            if (!user.isAuthenticated()) {
                throw new AuthenticationException("Not authenticated.");
            }

            // The image URL is passed as a template variable so it gets encoded as a query value
            String targetUrl = chatServiceUrl + "/image-to-text" + "?imageUrl={imageUrl}";
            System.out.println("targetUrl: " + targetUrl);
            // exchange fills {imageUrl} from the trailing argument. With RestTemplate's default
            // error handler a 4xx or 5xx reply throws, so the caller then gets 500 instead of the
            // upstream status.
            ResponseEntity<String> response = restTemplate.exchange(
                    targetUrl, HttpMethod.GET, new HttpEntity<>(new HttpHeaders()), String.class, imgUrl);
            ResponseEntity<String> body = ResponseEntity.status(response.getStatusCode()).body(response.getBody());
            return body;
        } catch (Exception e) {
            return ResponseEntity.status(500).body("Error: " + e.getMessage());
        }
    }

    /**
     * The URL is concatenated as given; if it was never set, the prefix is the text "null" and the
     * call ends in the 500 path.
     */
    public void setChatServiceUrl(String chatServiceUrl) {
        this.chatServiceUrl = chatServiceUrl;
    }

}
