package com.selmevia.orion.editor.views;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.util.JSONUtils;

import org.springframework.web.servlet.ModelAndView;

/**
 * Answers a request with one value as JSON: a string becomes a JSON string, a collection an
 * array, a map an object, null the JSON null.
 */
public class JsonView2
{
    public static ModelAndView Render(Object object, HttpServletRequest request, HttpServletResponse response)
    {
        ModelAndView mv = new ModelAndView(new JsonView());
        mv.addObject(JsonView.OBJECT_TO_CONVERT, toJson(object));
        return mv;
    }

    static Object toJson(Object object)
    {
        if (object == null)
        {
            return JSONNull.getInstance();
        }
        if (object instanceof String)
        {
            return JSONUtils.quote((String) object);
        }
        if (object instanceof Collection || object.getClass().isArray())
        {
            return JSONArray.fromObject(object);
        }
        if (object instanceof Map)
        {
            return JSONObject.fromObject(object);
        }
        return JSONSerializer.toJSON(object);
    }
}
