<%-- chatResultsFormView: sends the shared chat answer (message_token) to the search page. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Shared answer</h1>
<form action="${servlet}<spring:message code='link.view.search.url'/>" method="post">
  <input type="hidden" name="message_token" value="<c:out value='${message_token}'/>">
  <input type="submit" value="Show the answer">
</form>
