/*
 * Extends the settings checks with registration rules: the three required fields are rejected
 * first, then the inherited e-mail and size checks run, then the user name is looked up.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;

/**
 * Checks a registration: user name, password and e-mail are required, the user name must be
 * free, and the password must match its confirmation.
 */
public class NewUserValidator extends UserSettingsValidator {

    @Autowired
    private InsightFacade insight;

    @Override
    public void validate(Object target, Errors errors) {
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "username", "user.username.required", "A user name is required.");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "password", "user.password.required", "A password is required.");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "email", "user.email.required", "An e-mail address is required.");
        // Through the inherited request-aware validate, this override runs before the password
        // confirmation check.
        super.validate(target, errors);
        User user = (User) target;
        // Skipped when no facade is injected or the name is blank, so a blank name gets only the
        // required error.
        if (insight != null && StringUtils.isNotBlank(user.getUsername()) && insight.isUsernameTaken(user.getUsername())) {
            errors.rejectValue("username", "user.username.taken", "This user name is taken.");
        }
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }
}
