/*
 * Validates presentation forms by display name alone, using message codes prefixed with
 * presentation.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.Presentation;

import org.springframework.validation.Errors;

/**
 * A presentation needs a name.
 */
public class PresentationValidator extends BaseValidator {

    /**
     * Presentation subclasses pass this check as well.
     */
    public boolean supports(Class<?> clazz) {
        return Presentation.class.isAssignableFrom(clazz);
    }

    public void validate(Object target, Errors errors) {
        rejectIfNoDisplayName(errors, "presentation");
    }
}
