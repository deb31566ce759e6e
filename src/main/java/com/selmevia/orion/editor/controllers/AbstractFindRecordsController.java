package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.Template;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base of the record finders: a find request is answered by listRecords with the finder's view;
 * the entity type comes from the "type" parameter (authorities when absent), and formAction is
 * where the listed records' form posts.
 */
public abstract class AbstractFindRecordsController extends CollectionAwareMultiActionController
{
    protected String formAction = null;

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
    public ModelAndView find(HttpServletRequest request, HttpServletResponse response)
    {
        String type = request.getParameter(ControllerHelper.params.TYPE.toString());
        Template.entityType entityType = Template.entityType.Independent;
        if (StringUtils.isNotBlank(type))
        {
            for (Template.entityType t : Template.entityType.values())
            {
                if (t.name().equalsIgnoreCase(type.trim()))
                {
                    entityType = t;
                }
            }
        }
        return listRecords(request, response, entityType, type, new ModelAndView(getView()));
    }

    protected abstract ModelAndView listRecords(HttpServletRequest request, HttpServletResponse response,
            Template.entityType entityType, String type, ModelAndView mv);

    public String getFormAction()
    {
        return formAction;
    }

    public void setFormAction(String formAction)
    {
        this.formAction = formAction;
    }
}
