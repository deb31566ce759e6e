<%-- homepageCollectionListView: the home page as a list of the collections. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><spring:message code="app.institution.name"/></h1>
<p>Media: <c:out value="${totalMediaCount}"/><c:if test="${not empty privateMediaCount}">, private media: <c:out value="${privateMediaCount}"/></c:if></p>
<p><a href="<i:homePageAllCollectionsURL/>">All collections</a> | <a href="<i:homePagePrivateCollectionsURL/>">Private collections</a>
 | <a href="${servlet}<spring:message code='link.home.public.collections.url'/>">Public collections</a></p>
<h2>Collections</h2>
<ul>
<c:forEach var="mc" items="${publicCollectionList}">
  <li><a href="${servlet}<spring:message code='link.view.collection.url'/>/<c:out value='${empty mc.abbreviatedName ? mc.id : mc.abbreviatedName}'/>"><c:out value="${mc.collectionName}"/></a></li>
</c:forEach>
<c:forEach var="mc" items="${privateCollectionList}">
  <li><a href="${servlet}<spring:message code='link.view.collection.url'/>/<c:out value='${empty mc.abbreviatedName ? mc.id : mc.abbreviatedName}'/>"><c:out value="${mc.collectionName}"/></a> (private)</li>
</c:forEach>
</ul>
<c:if test="${not empty previewMedia}">
<h2>Recently added</h2>
<ul><c:forEach var="m" items="${previewMedia}"><li><a href="<i:detailURL id="${m.identity}" title="${m.displayName}"/>"><c:out value="${m.displayName}"/></a></li></c:forEach></ul>
</c:if>
