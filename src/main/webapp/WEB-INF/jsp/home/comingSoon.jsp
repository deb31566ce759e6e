<%-- comingSoonView: content that is not ready yet. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Coming soon</h1>
<p>This content is not available yet.</p>
