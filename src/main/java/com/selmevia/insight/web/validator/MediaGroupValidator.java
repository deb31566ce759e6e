/*
 * Validates media group forms by display name alone, with message codes prefixed with mediaGroup.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.MediaGroup;

import org.springframework.validation.Errors;

/**
 * A media group needs a name.
 */
public class MediaGroupValidator extends BaseValidator {

    /**
     * Subclasses of MediaGroup are accepted as well.
     */
    public boolean supports(Class<?> clazz) {
        return MediaGroup.class.isAssignableFrom(clazz);
    }

    public void validate(Object target, Errors errors) {
        rejectIfNoDisplayName(errors, "mediaGroup");
    }
}
