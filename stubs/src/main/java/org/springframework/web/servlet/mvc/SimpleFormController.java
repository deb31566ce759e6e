/*
 * Stand-in for the Spring MVC form controller of this name, which Spring 4 dropped. GET shows the form
 * view with the command from formBackingObject and referenceData; POST binds the request parameters to
 * the command, runs the validators, and shows the form again on errors or calls onSubmit, whose default
 * goes to the success view.
 */
package org.springframework.web.servlet.mvc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeanUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

/**
 * handleRequestInternal builds a fresh command each request, shows the form on GET or failed
 * validation, and otherwise calls onSubmit.
 */
public class SimpleFormController extends AbstractController {

    private String commandName = "command";
    private Class<?> commandClass;
    private String formView;
    private String successView;
    private Validator[] validators = new Validator[0];

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandClass(Class<?> commandClass) {
        this.commandClass = commandClass;
    }

    public Class<?> getCommandClass() {
        return commandClass;
    }

    public void setFormView(String formView) {
        this.formView = formView;
    }

    public String getFormView() {
        return formView;
    }

    public void setSuccessView(String successView) {
        this.successView = successView;
    }

    public String getSuccessView() {
        return successView;
    }

    public void setValidator(Validator validator) {
        this.validators = new Validator[] {validator};
    }

    public Validator getValidator() {
        return validators.length > 0 ? validators[0] : null;
    }

    public void setValidators(Validator[] validators) {
        this.validators = validators;
    }

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Object command = formBackingObject(request);
        // The binder gets no initBinder, onBind or onBindAndValidate hooks, which Spring's form
        // controller offers.
        ServletRequestDataBinder binder = new ServletRequestDataBinder(command, getCommandName());
        if (!isFormSubmission(request)) {
            return showForm(request, response, new BindException(binder.getBindingResult()));
        }
        binder.bind(request);
        BindException errors = new BindException(binder.getBindingResult());
        for (Validator validator : validators) {
            ValidationUtils.invokeValidator(validator, command, errors);
        }
        if (errors.hasErrors()) {
            return showForm(request, response, errors);
        }
        return onSubmit(request, response, command, errors);
    }

    protected boolean isFormSubmission(HttpServletRequest request) {
        return "POST".equals(request.getMethod());
    }

    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        if (commandClass == null) {
            throw new IllegalStateException("No command class set for " + getClass().getName());
        }
        return BeanUtils.instantiateClass(commandClass);
    }

    @SuppressWarnings("rawtypes")
    protected Map referenceData(HttpServletRequest request) throws Exception {
        return null;
    }

    @SuppressWarnings("unchecked")
    protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)
            throws Exception {
        ModelAndView mav = new ModelAndView(getFormView(), errors.getModel());
        Map<String, ?> data = referenceData(request);
        if (data != null) {
            mav.addAllObjects(data);
        }
        return mav;
    }

    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
            BindException errors) throws Exception {
        // A null success view gives a ModelAndView without a view; Spring's default throws
        // ServletException, and first tries onSubmit(command) and doSubmitAction.
        return new ModelAndView(getSuccessView(), errors.getModel());
    }
}
