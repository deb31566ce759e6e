package com.selmevia.insight.web.validator;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * A form validator that may also read the request (e.g. a confirmation field that is not a
 * property of the form object). Without a request it validates the object alone.
 */
public abstract class BaseValidator implements Validator {

    public void validate(Object target, Errors errors, HttpServletRequest request) {
        validate(target, errors);
    }

    /**
     * Rejects a blank display name, the one field every named form object needs.
     */
    protected void rejectIfNoDisplayName(Errors errors, String prefix) {
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "displayName", prefix + ".displayName.required",
                "A name is required.");
    }
}
