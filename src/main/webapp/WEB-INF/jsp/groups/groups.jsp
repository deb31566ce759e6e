<%-- mediaGroupsView: my groups (with their actions and folders) and the public groups. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Groups</h1>
<shiro:authenticated>
<p><a href="${servlet}<spring:message code='link.groups.create.url'/>">Create a group</a>
 | <a href="${servlet}/user/folders/create?type=groups">Create a folder</a></p>
<h2>My groups</h2>
<form action="${servlet}/groups/search" method="get">
  My groups: name <input type="text" name="mySearchText" value="<c:out value='${param.mySearchText}'/>">
  <label><input type="checkbox" name="myIncludeLocked" value="true"> include locked</label>
  <input type="submit" value="Search">
</form>
<ul>
<c:forEach var="g" items="${myMediaGroups}">
  <li><a href="${servlet}<spring:message code='link.view.group.url'/>/${g.id}"><c:out value="${g.displayName}"/></a> -
    <a href="${servlet}/user/groups/properties?mgid=${g.id}">properties</a>
    <a href="${servlet}/user/groups/manage?mgid=${g.id}">manage</a>
    <a href="${servlet}/user/groups/organize?mgid=${g.id}">organize</a>
    <a href="${servlet}/groups/export?mgid=${g.id}">export</a>
    <a href="${servlet}/groups/export/powerpoint?mgid=${g.id}">PowerPoint</a>
    <form action="${servlet}/user/groups/delete/submit" method="post"><input type="hidden" name="mgid" value="${g.id}"><input type="submit" value="Delete"></form></li>
</c:forEach>
</ul>
<h2>My folders</h2>
<ul><c:forEach var="f" items="${myFolders}"><li><a href="${servlet}/user/folders/properties?fid=${f.id}"><c:out value="${f.displayName}"/></a>
  <form action="${servlet}/user/folders/delete/submit" method="post"><input type="hidden" name="fid" value="${f.id}"><input type="submit" value="Delete"></form></li></c:forEach></ul>
</shiro:authenticated>
<h2>Public groups (<c:out value="${publicMediaGroupsSize}"/> of <c:out value="${totalGroupCount}"/>)</h2>
<form action="${servlet}/groups/search" method="get">
  Public groups: name <input type="text" name="searchText" value="<c:out value='${param.searchText}'/>">
  owner <input type="text" name="userSearchText" value="<c:out value='${param.userSearchText}'/>">
  <label><input type="checkbox" name="includeLocked" value="true"> include locked</label>
  <input type="submit" value="Search">
</form>
<ul>
<c:forEach var="g" items="${publicMediaGroups}">
  <li><a href="${servlet}<spring:message code='link.view.group.url'/>/${g.id}"><c:out value="${g.displayName}"/></a></li>
</c:forEach>
</ul>
<p><a href="${servlet}<spring:message code='link.view.group.all.url'/>">All public groups</a></p>
