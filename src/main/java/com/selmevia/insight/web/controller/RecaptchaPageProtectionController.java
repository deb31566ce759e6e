/*
 * Guards pages with a reCAPTCHA v3 check. GET /verify renders a view carrying a validation URL and
 * a redirect target. POST /validate sends the client's token with the secret key to the
 * verification service, then records the score and a verified flag in the session. Keys are read
 * from the application configuration through the InsightFacade when a handler runs. Each redirect
 * target passes through localRedirectUrl, so only relative paths or URLs naming this server's host
 * are handed back.
 */
package com.selmevia.insight.web.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SessionManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class RecaptchaPageProtectionController extends BaseController {

    @Autowired
    private InsightFacade insight;

    /**
     * siteKey, secretKey and enabled are filled by initialize() from the application configuration
     * and keep their defaults until then.
     */
    private String siteKey;

    private String secretKey;

    private boolean enabled;

    /**
     * Nothing assigns true to this flag, so every request calls initialize() and reads the current
     * configuration.
     */
    private boolean initialized = false;

    private static final String RECAPTCHA_VIEW = "recaptchaView";

    /**
     * Mapper used to write the JSON reply of validateRecaptcha.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Verification endpoint, overridable through the recaptcha.verifyUrl property; the default is
     * the public reCAPTCHA siteverify service.
     */
    @Value("${recaptcha.verifyUrl:https://www.google.com/recaptcha/api/siteverify}")
    private String recaptchaVerifyUrl;

    /**
     * Leaves the key fields unchanged when no facade has been set.
     */
    private void initialize() {
        if (insight != null) {
            ApplicationConfiguration config = insight.getApplicationConfiguration();
            this.enabled = config.isRecaptchaV3Enabled();
            this.secretKey = config.getRecaptchaV3SecretKey();
            this.siteKey = config.getRecaptchaV3SiteKey();
        }

    }

    private static String localRedirectUrl(String url, HttpServletRequest request) {
        if (url != null && !url.isEmpty()) {
            try {
                URI uri = new URI(url);
                if (uri.getScheme() == null && uri.getRawAuthority() == null && !url.startsWith("//")) {
                    return url;
                }
                if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                        && request.getServerName().equalsIgnoreCase(uri.getHost())) {
                    return url;
                }
            } catch (URISyntaxException e) {
                // not a usable URL, fall through to the application root
            }
        }
        return request.getContextPath() + "/";
    }

    @GetMapping("/verify")
    public ModelAndView recaptchaPage(@RequestParam("redirectUrl") String redirectUrl, HttpServletRequest request) {
        log.debug("in verify(): ");
        if (!initialized) {
            initialize();
        }

        // Points the page's form at the POST handler under the same servlet mapping, e.g. context
        // "/app" and servlet path "/recaptcha" give "/app/recaptcha/validate".
        String validationUrl = request.getContextPath() + request.getServletPath() + "/validate";
        ModelAndView modelAndView = new ModelAndView(RECAPTCHA_VIEW);
        redirectUrl = localRedirectUrl(redirectUrl, request);
        modelAndView.addObject("redirectUrl", redirectUrl);
        modelAndView.addObject("validationUrl", validationUrl);

        log.debug("redirectUrl: " + request.getRemoteAddr() + ": " + redirectUrl);
        log.debug("validationUrl: " + request.getRemoteAddr() + ": " + validationUrl);
        log.debug("siteKey: " + (siteKey == null ? "" : siteKey));
        // Only the secret key's length is logged, not its value.
        log.debug("secretKey.length: " + (secretKey == null ? "null" : secretKey.length()));

        return modelAndView;
    }

    @PostMapping("/validate")
    @ResponseBody
    public ResponseEntity<String> validateRecaptcha(@RequestBody Map<String, String> requestBody,
            HttpServletRequest request) {
        log.debug("in validateRecaptcha(): ");
        if (!initialized) {
            initialize();
        }
        // retrieves the token from the request
        String token = requestBody.get("token");
        log.debug("token : " + token);
        Map<String, Object> responseMap = new HashMap<>();

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(recaptchaVerifyUrl);
            // The secret and the client's token go out as a form-encoded body; the log line masks
            // the secret.
            String postData = "secret=" + secretKey + "&response=" + token;
            log.debug("postData : secret=****&response=" + token);
            httpPost.setEntity(new StringEntity(postData));
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            String jsonResponse = EntityUtils.toString(httpResponse.getEntity());

            log.debug("jsonResponse : " + jsonResponse);
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> recaptchaResponse = objectMapper.readValue(jsonResponse, Map.class);
            // A missing or non-Boolean success field throws and lands in the catch below, while a
            // missing score counts as 0.0.
            boolean success = (Boolean) recaptchaResponse.get("success");
            double score = recaptchaResponse.get("score") != null ? (Double) recaptchaResponse.get("score") : 0.0;
            responseMap.put("success", success);
            responseMap.put("score", score);
            SessionManager.setScore(request, score);

            // A pass needs success and a score of at least 0.5: 0.7 passes, 0.3 fails, and success
            // with no score (0.0) fails. Only a pass returns a redirect target, and that target is
            // checked again by localRedirectUrl.
            if (success && score >= 0.5) {
                SessionManager.setVerified(request, true);
                responseMap.put("redirectUrl", localRedirectUrl(requestBody.get("redirectUrl"), request));
            } else {
                log.debug("Verification failed for IP: " + request.getRemoteAddr() + " success? " + success);
                SessionManager.setVerified(request, false);
                responseMap.put("message", "Verification failed.");
            }

        } catch (Exception e) {
            // On any error the session's verified flag is left as it was, and the client gets
            // success false with the error message.
            responseMap.put("success", false);
            responseMap.put("message", "Error occurred: " + e.getMessage());
        }

        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        // The reply is always HTTP 200, so clients must read success from the body; if
        // serialization fails the body stays "{}".
        String jsonResponse = "{}";
        try {
            jsonResponse = objectMapper.writeValueAsString(responseMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return new ResponseEntity<>(jsonResponse, headers, HttpStatus.OK);
    }

    /**
     * Lets the facade be set directly, in addition to field injection.
     */
    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

}
