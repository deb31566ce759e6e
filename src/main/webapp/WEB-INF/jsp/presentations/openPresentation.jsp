<%-- openPresentationView: the presentation is open in the workspace. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Presentation opened</h1>
<p>The presentation is open in the workspace.</p>
<p><a href="${servlet}<spring:message code='link.workspace.url'/>">Go to the workspace</a>
 | <a href="<c:out value='${returnUrl}'/>">Back</a></p>
