<%-- presentationPasswordRequiredView: the password of a locked presentation; the password goes back with the page asked for. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>This presentation is locked</h1>
<c:if test="${not empty errorMessage}"><p class="error"><c:out value="${errorMessage}"/></p></c:if>
<form action="<c:out value='${empty returnUrl ? servlet : returnUrl}'/>" method="post">
  <input type="hidden" name="pid" value="<c:out value='${sessionScope.presentationId}'/>">
  Password <input type="password" name="presentationPassword">
  <input type="submit" value="Open">
</form>
