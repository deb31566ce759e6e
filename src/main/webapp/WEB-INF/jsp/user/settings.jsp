<%-- userSettingsView: the user's settings form (details, password, defaults, helpful tips) and the default group. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Settings</h1>
<%@ include file="/WEB-INF/jsp/common/errors.jspf" %>
<c:set var="u" value="${formBackingObject}"/>
<form action="${servlet}<spring:message code='link.user.setttings.url'/>" method="post">
  <input type="hidden" name="formSubmit" value="true">
  <input type="hidden" name="returnUrl" value="<c:out value='${returnUrl}'/>">
  <p>User name: <c:out value="${u.username}"/></p>
  <p>First name <input type="text" name="firstName" value="<c:out value='${u.firstName}'/>"></p>
  <p>Last name <input type="text" name="lastName" value="<c:out value='${u.lastName}'/>"></p>
  <p>E-mail <input type="text" name="email" value="<c:out value='${u.email}'/>"></p>
  <p>New password <input type="password" name="password" value=""></p>
  <p>Confirm password <input type="password" name="passwordConfirm" value=""></p>
  <p>Thumbnails per page <input type="text" name="defaultPageSize" value="<c:out value='${u.defaultPageSize}'/>"></p>
  <p>Thumbnail size <input type="text" name="defaultThumbnailSize" value="<c:out value='${u.defaultThumbnailSize}'/>"></p>
  <p>Default group <select name="defaultGroupId"><option value="-1">(none)</option>
    <c:forEach var="g" items="${userGroups}"><option value="${g.id}" <c:if test="${g.id == u.defaultGroupId}">selected</c:if>><c:out value="${g.displayName}"/></option></c:forEach></select></p>
  <p>Default collections <select name="defaultCollectionIds" multiple>
    <c:forEach var="mc" items="${u.mediaCollections}"><option value="<c:out value='${mc.id}'/>" <c:forEach var="d" items="${u.defaultCollectionIds}"><c:if test="${d == mc.id}">selected</c:if></c:forEach>><c:out value="${mc.collectionName}"/></option></c:forEach></select></p>
  <p>Show helpful tips for:</p>
  <ul><c:forEach var="tip" items="${tipsMessages}" varStatus="s">
    <li><label><input type="checkbox" name="displayHelpfulTips" value="<c:out value='${tip}'/>" <c:if test="${fn:substring(u.displayHelpfulTips, s.index, s.index + 1) == '1'}">checked</c:if>> <spring:message code="${tip}" text="${tip}"/></label></li>
  </c:forEach></ul>
  <input type="submit" value="Save">
</form>
