<%-- searchThumbnailView: the results of a search. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><c:out value="${title}"/></h1>
<form action="${servlet}<spring:message code='link.view.search.url'/>" method="get">
  <input type="text" name="q" value="<c:out value='${param.q}'/>">
  <label><input type="checkbox" name="fullTextSearch" value="fullTextSearch" <c:if test="${not empty fullTextSearchChecked}">checked</c:if>> full text</label>
  <input type="submit" value="Search">
</form>
<shiro:authenticated>
<form action="${servlet}/user/groups/result/add" method="post">
  <input type="hidden" name="q" value="<c:out value='${param.q}'/>"><input type="hidden" name="searchUrl" value="<c:out value='${rc.requestUri}'/>">
  <select name="mgid"><c:forEach var="g" items="${myGroups}"><option value="${g.id}"><c:out value="${g.displayName}"/></option></c:forEach></select>
  <input type="submit" value="Add these results to a group">
</form>
</shiro:authenticated>
<c:if test="${not empty errorMessage}"><p class="error"><c:out value="${errorMessage}"/></p></c:if>
<c:if test="${not empty searchResult}">
<p><c:out value="${searchResult.totalNumberOfResults}"/> results
 | <a href="<i:rssURL/>">RSS</a> | <a href="<i:widgetURL destination="creator"/>">Widget</a>
 | <a href="<i:thumbnailURL res="4"/>">Larger thumbnails</a> | <a href="<i:thumbnailURL pgs="50"/>">50 per page</a></p>
<ul>
<c:forEach var="r" items="${searchResult.results}">
  <li><a href="<i:detailURL id="${r.identity}" title="${r.displayName}"/>"><img src="<c:out value='${r.urlSize1}'/>" alt=""> <c:out value="${r.displayName}"/></a></li>
</c:forEach>
</ul>
</c:if>
<c:if test="${empty searchResult.results}"><p><spring:message code="thumbnailView.no.media.found"/></p></c:if>
<c:if test="${not empty pagedResults}">
<p>
  <c:if test="${not empty pagedResults.previous}"><a href="<c:out value='${pagedResults.previous.url}'/>">Previous</a></c:if>
  <c:forEach var="page" items="${pagedResults.pages}">
    <c:choose><c:when test="${page.currentPage}"><c:out value="${page.displayName}"/></c:when>
    <c:otherwise><a href="<c:out value='${page.url}'/>"><c:out value="${page.displayName}"/></a></c:otherwise></c:choose>
  </c:forEach>
  <c:if test="${not empty pagedResults.next}"><a href="<c:out value='${pagedResults.next.url}'/>">Next</a></c:if>
</p>
</c:if>
<c:if test="${not empty facets}">
<jsp:useBean id="facetLists" class="java.util.LinkedHashMap"/>
<c:set target="${facetLists}" property="Who" value="${facets.who}"/>
<c:set target="${facetLists}" property="What" value="${facets.what}"/>
<c:set target="${facetLists}" property="Where" value="${facets.where}"/>
<c:set target="${facetLists}" property="When" value="${facets.when}"/>
<c:forEach var="w4" items="${facetLists}">
  <h2><c:out value="${w4.key}"/></h2>
  <ul><c:forEach var="facet" items="${w4.value}">
    <li><a href="${servlet}<spring:message code='link.view.all.url'/>/${fn:toLowerCase(facet.type)}/<c:out value='${fn:replace(facet.value, " ", "+")}'/>"><c:out value="${facet.value}"/></a> (<c:out value="${facet.count}"/>)</li>
  </c:forEach></ul>
</c:forEach>
</c:if>
