/*
 * Validates folder forms by display name alone, with message codes prefixed with folder.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.Folder;

import org.springframework.validation.Errors;

/**
 * A folder needs a name.
 */
public class FolderValidator extends BaseValidator {

    /**
     * Subclasses of Folder are accepted as well.
     */
    public boolean supports(Class<?> clazz) {
        return Folder.class.isAssignableFrom(clazz);
    }

    public void validate(Object target, Errors errors) {
        rejectIfNoDisplayName(errors, "folder");
    }
}
