<%-- browseByTitleView: the values of one category starting with the title partition, with paging. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><c:out value="${title}"/></h1>
<ul>
<c:forEach var="facet" items="${sortedFacets.facets}" begin="${facetPagedResults.offset}" end="${facetPagedResults.offset + titlePartitionSize - 1}">
  <li><a href="${servlet}<spring:message code='link.view.all.url'/>/${fn:toLowerCase(facet.type)}/<c:out value='${fn:replace(facet.value, " ", "+")}'/>"><c:out value="${facet.value}"/></a> (<c:out value="${facet.count}"/>)</li>
</c:forEach>
</ul>
<c:if test="${not empty facetPagedResults}">
<p><c:forEach var="page" items="${facetPagedResults.pages}">
  <c:choose><c:when test="${page.currentPage}"><c:out value="${page.displayName}"/></c:when>
  <c:otherwise><a href="<c:out value='${page.url}'/>"><c:out value="${page.displayName}"/></a></c:otherwise></c:choose>
</c:forEach></p>
</c:if>
