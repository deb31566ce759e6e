/*
 * Validates a User settings form; the two-argument validate checks fields on the object, and the
 * request-aware one adds the password confirmation read from request parameters. Subclasses that
 * override the two-argument method change what the request-aware one runs first.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.web.ParameterManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.validation.Errors;

/**
 * Checks a user's settings form: a well-formed e-mail address, page and thumbnail sizes that are
 * not negative, and a new password that matches its confirmation.
 */
public class UserSettingsValidator extends BaseValidator {

    public boolean supports(Class<?> clazz) {
        return User.class.isAssignableFrom(clazz);
    }

    public void validate(Object target, Errors errors) {
        User user = (User) target;
        // A blank e-mail is allowed here; a non-blank one is trimmed before the syntax check.
        if (StringUtils.isNotBlank(user.getEmail()) && !EmailValidator.getInstance().isValid(user.getEmail().trim())) {
            errors.rejectValue("email", "user.email.invalid", "The e-mail address is not valid.");
        }
        // Zero passes; only negative sizes are rejected.
        if (user.getDefaultPageSize() < 0) {
            errors.rejectValue("defaultPageSize", "user.defaultPageSize.invalid", "The page size is not valid.");
        }
        if (user.getDefaultThumbnailSize() < 0) {
            errors.rejectValue("defaultThumbnailSize", "user.defaultThumbnailSize.invalid", "The thumbnail size is not valid.");
        }
    }

    @Override
    public void validate(Object target, Errors errors, HttpServletRequest request) {
        validate(target, errors);
        String password = ParameterManager.getPassword(request);
        // An empty password skips the comparison; a missing confirmation counts as a mismatch,
        // since equals(null) is false.
        if (StringUtils.isNotEmpty(password) && !password.equals(ParameterManager.getPasswordConfirm(request))) {
            errors.rejectValue("password", "user.password.mismatch", "The passwords do not match.");
        }
    }
}
