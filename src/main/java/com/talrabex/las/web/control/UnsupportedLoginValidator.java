package com.talrabex.las.web.control;

import com.talrabex.las.security.LASLogin;
import com.talrabex.las.security.Login;
import com.talrabex.las.util.ExceptionUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 *	Title:        LAS
 *	Description:  A Validator for the Unsupported Login login.
 */

public class UnsupportedLoginValidator implements Validator
{
	protected final Log logger = LogFactory.getLog(getClass());


    /**
     * Only the exact LASLogin class is accepted; a subclass fails the equals check.
     */
    public boolean supports(Class clazz)
    {
        return clazz.equals(LASLogin.class);
    }

    public void validate(Object command, Errors errors)
    {
		logger.debug("validate(..)");

		Login login = (Login)command;

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "userServerAddress", "required.userServerAddress", ExceptionUtil.getMessage("error.user-server-address-required"));
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "userName", "required.userName", ExceptionUtil.getMessage("error.user-name-required"));
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "password", "required.password", ExceptionUtil.getMessage("error.password-required"));
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "institutionId", "required.institutionId", ExceptionUtil.getMessage("error.institution-id-required"));
		// collectionId is the only field that must parse as an integer above zero. The other
		// fields only need non-blank text.
		this.rejectIfNotAPositiveInteger(errors, "collectionId", "required.collectionId", ExceptionUtil.getMessage("error.collection-id-required"));
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "vcId", "required.vcId", ExceptionUtil.getMessage("error.vc-id-required"));
    }

	/**
	 * Reject the given field with the given error code if the
	 * <i>value</i> is not an positive integer (or convertable to a positive
	 * integer).
	 *
	 * @param errors the <code>Errors</code> object to register errors on
	 * @param errorCode the error code, interpreted as message key
	 */
	public void rejectIfNotAPositiveInteger(Errors errors, String field, String errorCode, String defaultMessage)
	{
		Assert.notNull(errors, "Errors object must not be null");

		Object value = errors.getFieldValue(field);

		// A null or blank value is rejected and the method returns early, so only one error is
		// added for the field.
		if (value == null || !StringUtils.hasText(value.toString()))
		{
			errors.rejectValue(field, errorCode, null, defaultMessage);
			return;
		}

		int intValue = 0;

		try
		{
			// "0", "-3", "12abc", " 5" and values beyond int range all end here. They are rejected
			// with the same code and message as a missing value.
			intValue = Integer.parseInt(value.toString());

			if (intValue <= 0)
				throw new Exception();

		} catch (Exception e) {

			errors.rejectValue(field, errorCode, null, defaultMessage);
		}
	}
}
