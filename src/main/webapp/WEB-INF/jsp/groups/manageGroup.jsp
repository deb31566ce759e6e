<%-- manageMediaGroupView: the media of a group, copied, moved or removed to another group. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Manage <c:out value="${formBackingObject.displayName}"/></h1>
<c:if test="${not empty alert}"><p class="message"><spring:message code="${alert}"/></p></c:if>
<form action="${servlet}/user/groups/manage" method="get">
  <input type="hidden" name="mgid" value="${formBackingObject.id}"><input type="hidden" name="actionType" value="goTo">
  Group <select name="targetGroup"><c:forEach var="t" items="${myMediaGroups}"><option value="${t.id}" <c:if test="${t.id == formBackingObject.id}">selected</c:if>><c:out value="${t.displayName}"/></option></c:forEach></select>
  <input type="submit" value="Go">
</form>
<form action="${servlet}/user/groups/manage" method="post">
  <input type="hidden" name="mgid" value="${formBackingObject.id}">
  <ul><c:forEach var="m" items="${media}"><li><label><input type="checkbox" name="selectedMedia" value="<c:out value='${m.identity}'/>"> <c:out value="${m.displayName}"/></label></li></c:forEach></ul>
  <select name="actionType"><option value="copyTo">Copy to</option><option value="moveTo">Move to</option><option value="remove">Remove</option></select>
  <select name="targetGroup"><c:forEach var="t" items="${myMediaGroups}"><option value="${t.id}"><c:out value="${t.displayName}"/></option></c:forEach></select>
  <input type="submit" value="Apply">
</form>
