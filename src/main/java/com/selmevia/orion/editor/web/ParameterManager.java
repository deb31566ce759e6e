/*
 * Reads typed values out of servlet request parameters, with ParamNames supplying the exact
 * parameter names. The integer getters parse the value and fall back to the caller's default. The
 * boolean getters accept only "true" or "false", ignoring case, and otherwise return the default.
 * The cloud type is returned as the raw string.
 */
package com.selmevia.orion.editor.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

public class ParameterManager {
    
    /**
     * Each constant's name is used verbatim as the query parameter key through toString, so
     * renaming a constant changes which parameter is read.
     */
    public enum ParamNames {
        id, os, pageSize, mediaId, batchId, query, actionReq,
        owner, userId, resSize, schemaEditor, isCloudEnabled,
        cloudType,isSupplSrcInCloud, isRemoveSupplSrcFromLocal
    }
    
    public static int getPageOffset(HttpServletRequest request, int defaultValue) {
        // NumberUtils.toInt returns the default for a missing or unparsable value: with default 0,
        // os=abc gives 0 and os=20 gives 20.
        return NumberUtils.toInt(request.getParameter(ParamNames.os.toString()), defaultValue);
    }
    
    public static int getPageSize(HttpServletRequest request, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(ParamNames.pageSize.toString()), defaultValue);
    }
    
    public static int getResolutionSize(HttpServletRequest request, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(ParamNames.resSize.toString()), defaultValue);
    }
    /**
     * Returns null when the parameter is absent; no default is applied.
     */
    public static String getCloudType(HttpServletRequest request) {
        return request.getParameter(ParamNames.cloudType.toString());
    }

    public static boolean getIsCloudEnabled(HttpServletRequest request, boolean defaultValue) {
        String isCloudEnabled = request.getParameter(ParamNames.isCloudEnabled.toString());
        // Three-way rule: "TRUE" gives true and "false" gives false, while "yes", "1", an empty
        // value or a missing parameter give defaultValue.
        if(isCloudEnabled != null && isCloudEnabled.equalsIgnoreCase("true")) {
            return true;
        }else if(isCloudEnabled != null && isCloudEnabled.equalsIgnoreCase("false")) {
            return false;
        }else{
            return defaultValue;
        }

    }

    /**
     * Same three-way true/false/default rule as getIsCloudEnabled, applied to isSupplSrcInCloud.
     */
    public static boolean getIsSupplSrcInCloud(HttpServletRequest request, boolean defaultValue) {
        String isSupplSrcInCloud = request.getParameter(ParamNames.isSupplSrcInCloud.toString());
        if(isSupplSrcInCloud != null && isSupplSrcInCloud.equalsIgnoreCase("true")) {
            return true;
        }else if(isSupplSrcInCloud != null && isSupplSrcInCloud.equalsIgnoreCase("false")) {
            return false;
        }else{
            return defaultValue;
        }

    }
    /**
     * Same three-way true/false/default rule, applied to isRemoveSupplSrcFromLocal.
     */
    public static boolean getIsRemoveSupplSrcFromLocal(HttpServletRequest request, boolean defaultValue) {
        String isRemoveSupplSrcFromLocal = request.getParameter(ParamNames.isRemoveSupplSrcFromLocal.toString());
        if(isRemoveSupplSrcFromLocal != null && isRemoveSupplSrcFromLocal.equalsIgnoreCase("true")) {
            return true;
        }else if(isRemoveSupplSrcFromLocal != null && isRemoveSupplSrcFromLocal.equalsIgnoreCase("false")) {
            return false;
        }else{
            return defaultValue;
        }

    }
    
}
