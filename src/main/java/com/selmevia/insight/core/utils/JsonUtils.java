package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.SimpleActionResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.lang.reflect.Array;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringLiteral;

public class JsonUtils {

	private static Log log = LogFactory.getLog(JsonUtils.class);
	
    protected static final String[] COMMON_UNWANTED_BEAN_PROPERTIES = {"class", "superclass", "interfaces", 
        "annotations", "methods", "enclosingConstructor", "enclosingMethod","genericInterfaces", 
        "declaredMethods", "declaredAnnotations", "declaredConstructors", "typeParameters", 
        "componentType", "declaringClass", "genericType", "classLoader"};
    
	
    
    /**
     * Creates a JSON entity from the supplied object (map, collection, array, char sequence or bean).
     * Common bean properties such as "class" are ignored. Nested bean values are not expanded.
     * 
     * @param originalObj
     * @return JSONEntity
     * @throws JSONException
     */
    public static JSONEntity constrcutJsonObject(Object originalObj) throws JSONException {
    	// Depth -1 makes addValue keep only Number, Boolean and CharSequence properties. Nested
    	// beans, arrays and collections are left out.
    	return constrcutJsonObject(originalObj, -1,true,null);
    }
 
    /**
     * Creates a JSON entity from the supplied object (map, collection, array, char sequence or bean).
     * Common bean properties such as "class" are ignored. Nested bean values are expanded
     * down to the given recursive depth.
     * 
     * @param originalObj
     * @param recursiveDepth
     * @return JSONEntity
     * @throws JSONException
     */
    public static JSONEntity constrcutJsonObject(Object originalObj, int recursiveDepth) throws JSONException {
    	return constrcutJsonObject(originalObj, recursiveDepth,true,null);
    }
    
    
    /**
     * Depth is only decremented inside addValue, so bean nesting is bounded by recursiveDepth, but
     * Map values recurse at the same depth. With depth 0, a bean property holding a bean is
     * expanded one level, and that inner bean keeps only its Number, Boolean and CharSequence
     * properties.
     */
    public static JSONEntity constrcutJsonObject(Object originalObj, int recursiveDepth,
    		boolean ignoreCommonBeanProperties, String[] skipProperties) throws JSONException {
    	
        JSONEntity returnedObject = new JSONObject();
        
        // Null input becomes a FAILED SimpleActionResponse bean, so the result is a serialized
        // failure object rather than null.
        Object obj = originalObj == null ? new SimpleActionResponse("Object is null!", ActionResponse.Status.FAILED) : originalObj;
        
        // Any Map implementation is serialized by its entries.
        if (obj instanceof Map) {
            Map map = (Map)obj;
            // Map keys go through the same skip lists as bean property names, compared by their
            // String.valueOf text.
            for (Object key : map.keySet()) {
                
                // skip these properties
                if (ignoreCommonBeanProperties && (ParsingUtils.equalsIgnoreCase(String.valueOf(key), COMMON_UNWANTED_BEAN_PROPERTIES) 
                		|| ParsingUtils.equalsIgnoreCase(String.valueOf(key), skipProperties)))
                    continue;
                
                ((JSONObject)returnedObject).put(String.valueOf(key), 
                		constrcutJsonObject(map.get(key),recursiveDepth,ignoreCommonBeanProperties,skipProperties));
            }
        } else if (obj instanceof Collection) {
            returnedObject = constrcutJsonObject((Collection)obj, recursiveDepth,ignoreCommonBeanProperties,skipProperties);
        } else if (obj.getClass().isArray()) {
            returnedObject = constrcutJsonObject(toObjectArray(obj), recursiveDepth,ignoreCommonBeanProperties,skipProperties);
        } else if (obj instanceof CharSequence) {
            returnedObject = new JSONStringLiteral(obj.toString());
        } else {
            
            if (obj == null) 
                return returnedObject;
            
            // Create a bean map
            BeanMap bean = new BeanMap(obj);
            
            // When ignoring common properties, any property whose value is a Class is also
            // dropped. bean.get runs the getter for this check.
            for (Object key : bean.keySet()) {
                
                // skip these properties
                if ((ignoreCommonBeanProperties && (ParsingUtils.equalsIgnoreCase(String.valueOf(key), COMMON_UNWANTED_BEAN_PROPERTIES) 
                		|| ParsingUtils.equalsIgnoreCase(String.valueOf(key), skipProperties))) 
                		|| (ignoreCommonBeanProperties && (bean.get(key) instanceof Class)))
                    continue;
                
                // Nested values come back from addValue as their toString() JSON text, so nested
                // beans, arrays and collections appear in the output as strings rather than as
                // nested objects.
                addValue(String.valueOf(key), bean, (JSONObject)returnedObject, recursiveDepth,ignoreCommonBeanProperties,skipProperties);
                
            }
        }
        
        return returnedObject;
        
    }
    
    /**
     * Converts each element of the array into a JSON entity and collects them in a JSONArray.
     */
    private static JSONArray constrcutJsonObject(Object[] objects, int recursiveDepth,
    		boolean ignoreCommonBeanProperties, String[] skipProperties) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        Collection jsonObjects = new ArrayList();
        
        // A null or empty array yields an empty JSONArray.
        if(!ArrayUtils.isEmpty(objects)) {
        	for (Object o : objects) {
        		jsonObjects.add(constrcutJsonObject(o, recursiveDepth,ignoreCommonBeanProperties,skipProperties));
        	}
        
        	jsonArray = new JSONArray(jsonObjects);
        }
        return jsonArray;
    }
    
    private static Object[] toObjectArray(Object array) {
        if (array == null || array instanceof Object[])
            return (Object[]) array;
        int length = Array.getLength(array);
        Object[] result = new Object[length];
        for (int i = 0; i < length; i++)
            result[i] = Array.get(array, i);
        return result;
    }

    /**
     * Converts each element of the collection into a JSON entity and collects them in a JSONArray.
     */
    private static JSONArray constrcutJsonObject(Collection objects, int recursiveDepth,
    		boolean ignoreCommonBeanProperties, String[] skipProperties) throws JSONException {
        // A null collection yields an empty JSONArray.
        if (objects != null)
            return constrcutJsonObject(objects.toArray(), recursiveDepth,ignoreCommonBeanProperties,skipProperties);
        else 
            return new JSONArray();
    }
    
    /**
     * 
     * Helper method to adding key and values into the JSONObject.
     * 
     * @param key
     * @param data
     * @param jsonObject
     * @throws JSONException
     */
    private static void addValue(String key, BeanMap data, JSONObject jsonObject, int recursiveDepth,
    		boolean ignoreCommonBeanProperties, String[] skipProperties) throws JSONException {
        // Silently does nothing when the key, bean map or target object is null.
        if (key != null && data != null && jsonObject != null) {

            Object obj = data.get(key);
            Class objClass = data.getType(key);
            
            // Scalars are stored as-is. A null value matches none of the branches and is omitted.
            if (obj instanceof Number || obj instanceof Boolean || obj instanceof CharSequence) {
                jsonObject.put(key, obj);
            }else if(objClass.isArray() && recursiveDepth >= 0) {
            	// box primitive ints so the array can be handled as Object[]
            	if(obj instanceof int[])
            		obj = ArrayUtils.toObject((int[]) obj);
            	// The type used for the array test is the property type declared in the BeanMap,
            	// not the runtime class of the value.
            	jsonObject.put(key, constrcutJsonObject(toObjectArray(obj),recursiveDepth - 1,ignoreCommonBeanProperties,skipProperties).toString());
            }else if(obj instanceof Collection && recursiveDepth >= 0) {
            	jsonObject.put(key, constrcutJsonObject((Collection)obj,recursiveDepth - 1,ignoreCommonBeanProperties,skipProperties).toString());    
            }else{
            	if(obj != null && recursiveDepth >= 0) {
            		jsonObject.put(key, constrcutJsonObject(obj,recursiveDepth - 1,ignoreCommonBeanProperties,skipProperties).toString());
            	}
            }
        }
    }
    

    /**
     * 
     * Helper method to adding key and values into the JSONObject.
     * 
     * @param key
     * @param value
     * @param jsonObject
     * @throws JSONException
     */
    private static void addValue(String key, Object value, JSONObject jsonObject, int recursiveDepth,
    		boolean ignoreCommonBeanProperties, String[] skipProperties) throws JSONException {
        if (key != null && value != null && jsonObject != null) {

            // Same rules as the BeanMap overload, but the array test uses the runtime class of the
            // value.
            if (value instanceof Number || value instanceof Boolean || value instanceof CharSequence) {
                jsonObject.put(key, value);
            } else if(value.getClass().isArray() && recursiveDepth >= 0) {
            	// box primitive ints so the array can be handled as Object[]
            	if(value instanceof int[])
            		value = ArrayUtils.toObject((int[]) value);
                	jsonObject.put(key, constrcutJsonObject((Object[])value,recursiveDepth - 1,ignoreCommonBeanProperties,skipProperties).toString());
            }else if(value instanceof Collection && recursiveDepth >= 0) {
            	jsonObject.put(key, constrcutJsonObject((Collection)value,recursiveDepth - 1, ignoreCommonBeanProperties, skipProperties).toString());    
            }else{
            	if(value != null && recursiveDepth >= 0) {
            		jsonObject.put(key, constrcutJsonObject(value,recursiveDepth - 1, ignoreCommonBeanProperties, skipProperties).toString());
            	}
            }
        }
    }
}
