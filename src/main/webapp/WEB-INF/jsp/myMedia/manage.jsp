<%-- manageMyMediaView: my uploaded media, copied to a group, edited or removed. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Manage my media</h1>
<c:if test="${not empty alert}"><p class="message"><spring:message code="${alert}" text="${alert}"/></p></c:if>
<form action="${servlet}/myMedia/manage" method="post">
  <ul><c:forEach var="m" items="${media}"><li><label><input type="checkbox" name="selectedMedia" value="<c:out value='${m.identity}'/>"> <c:out value="${m.displayName}"/></label></li></c:forEach></ul>
  <select name="actionType"><option value="copyTo">Copy to group</option><option value="remove">Remove</option><option value="edit">Edit</option></select>
  <select name="targetGroup"><c:forEach var="g" items="${myMediaGroups}"><option value="${g.id}"><c:out value="${g.displayName}"/></option></c:forEach></select>
  <input type="submit" value="Apply">
</form>
<p><a href="${servlet}<spring:message code='link.myMedia.upload.url'/>">Upload media</a></p>
