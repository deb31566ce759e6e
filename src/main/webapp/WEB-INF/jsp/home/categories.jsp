<%-- homepageCategoriesView: the home page by category. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><spring:message code="app.institution.name"/></h1>
<p>Media: <c:out value="${totalMediaCount}"/></p>
<p><a href="${servlet}<spring:message code='link.browseByCategory.url'/>">Browse by category</a>
 | <a href="<i:homePageAllCollectionsURL/>">All collections</a></p>
<c:if test="${not empty currentCategory}"><h2><c:out value="${currentCategory}"/></h2></c:if>
<h2>Collections</h2>
<ul>
<c:forEach var="mc" items="${publicCollectionList}">
  <li><a href="${servlet}<spring:message code='link.view.collection.url'/>/<c:out value='${empty mc.abbreviatedName ? mc.id : mc.abbreviatedName}'/>"><c:out value="${mc.collectionName}"/></a></li>
</c:forEach>
<c:forEach var="mc" items="${privateCollectionList}">
  <li><a href="${servlet}<spring:message code='link.view.collection.url'/>/<c:out value='${empty mc.abbreviatedName ? mc.id : mc.abbreviatedName}'/>"><c:out value="${mc.collectionName}"/></a> (private)</li>
</c:forEach>
</ul>
<c:if test="${not empty searchResults}">
<h2>Media</h2>
<ul><c:forEach var="r" items="${searchResults}"><li><a href="<i:detailURL id="${r.identity}" title="${r.displayName}"/>"><c:out value="${r.displayName}"/></a></li></c:forEach></ul>
</c:if>
