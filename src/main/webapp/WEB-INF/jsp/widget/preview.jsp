<%-- widgetPreviewView: a preview of the web widget of the current search. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Web widget preview</h1>
<p><a href="<i:shareThisURL encodeForJs="false"/>">The page shown</a></p>
