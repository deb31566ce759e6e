<%-- presentationView: my presentations (with their actions and folders) and the public presentations. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Presentations</h1>
<shiro:authenticated>
<p><a href="${servlet}<spring:message code='link.presentations.create.url'/>">Create a presentation</a>
 | <a href="${servlet}/user/folders/create?type=presentations">Create a folder</a></p>
<h2>My presentations</h2>
<form action="${servlet}/presentations/search" method="get">
  name <input type="text" name="mySearchText" value="<c:out value='${param.mySearchText}'/>">
  <label><input type="checkbox" name="myIncludeLocked" value="true"> include locked</label>
  <input type="submit" value="Search">
</form>
<ul>
<c:forEach var="p" items="${userPresentations}">
  <li><a href="${servlet}<spring:message code='link.slideShow.presentation.url'/>/${p.id}"><c:out value="${p.displayName}"/></a> -
    <a href="${servlet}/workspace/fetchSlides?pid=${p.id}">open in the workspace</a>
    <a href="${servlet}/user/presentations/properties?pid=${p.id}">properties</a>
    <a href="${servlet}/user/presentations/clone?pid=${p.id}">copy</a>
    <a href="${servlet}<spring:message code='link.presentations.export.url'/>?pid=${p.id}&amp;format=powerpoint">PowerPoint</a>
    <a href="${servlet}<spring:message code='link.presentations.export.url'/>?pid=${p.id}&amp;format=keynote">Keynote</a>
    <form action="${servlet}/user/presentations/delete/submit" method="post"><input type="hidden" name="pid" value="${p.id}"><input type="submit" value="Delete"></form></li>
</c:forEach>
</ul>
<h2>My folders</h2>
<ul><c:forEach var="f" items="${myFolders}"><li><a href="${servlet}/user/folders/properties?fid=${f.id}"><c:out value="${f.displayName}"/></a>
  <form action="${servlet}/user/folders/delete/submit" method="post"><input type="hidden" name="fid" value="${f.id}"><input type="submit" value="Delete"></form></li></c:forEach></ul>
</shiro:authenticated>
<h2>Public presentations (<c:out value="${publicPresentationsCount}"/> of <c:out value="${totalPresentationCount}"/>)</h2>
<form action="${servlet}/presentations/search" method="get">
  name <input type="text" name="searchText" value="<c:out value='${param.searchText}'/>">
  owner <input type="text" name="userSearchText" value="<c:out value='${param.userSearchText}'/>">
  <label><input type="checkbox" name="includeLocked" value="true"> include locked</label>
  <input type="submit" value="Search">
</form>
<ul>
<c:forEach var="p" items="${publicPresentations}">
  <li><a href="${servlet}<spring:message code='link.slideShow.presentation.url'/>/${p.id}"><c:out value="${p.displayName}"/></a></li>
</c:forEach>
</ul>
<p><a href="${servlet}<spring:message code='link.view.presentation.all.url'/>">All public presentations</a></p>
