<%-- browseByCategoryView: the who/what/where/when values of all media, each a link to its media. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Browse by category</h1>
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
<c:if test="${empty facets}"><p><spring:message code="thumbnailView.no.media.found"/></p></c:if>
