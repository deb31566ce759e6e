<%-- totalPresentationView: all public presentations, searchable. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>All public presentations</h1>
<form action="${servlet}<spring:message code='link.view.presentation.all.url'/>" method="get">
  <input type="hidden" name="search" value="true">
  name <input type="text" name="searchText" value="<c:out value='${param.searchText}'/>">
  owner <input type="text" name="userSearchText" value="<c:out value='${param.userSearchText}'/>">
  <label><input type="checkbox" name="includeLocked" value="true"> include locked</label>
  <input type="submit" value="Search"> <a href="${servlet}<spring:message code='link.view.presentation.all.url'/>?reset=true">Reset</a>
</form>
<ul>
<c:forEach var="p" items="${presentations}">
  <li><a href="${servlet}<spring:message code='link.slideShow.presentation.url'/>/${p.id}"><c:out value="${p.displayName}"/></a></li>
</c:forEach>
</ul>
