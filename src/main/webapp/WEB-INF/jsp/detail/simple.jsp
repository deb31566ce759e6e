<%-- simpleView: one media item, or a page of results, as a simple widget. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><c:out value="${empty media ? title : media.displayName}"/></h1>
<c:if test="${not empty errorMessage}"><p class="error"><c:out value="${errorMessage}"/></p></c:if>
<c:if test="${not empty media}">
<p><img src="<c:out value='${media.urlSize2}'/>" alt="<c:out value='${media.displayName}'/>"></p>
<p><c:out value="${media.description}"/></p>
<ul>
<c:forEach var="fv" items="${media.fieldValues}"><li><c:out value="${fv.field.displayName}"/>: <c:out value="${fv.value}"/></li></c:forEach>
</ul>
<p><a href="<c:out value='${media.largestUrlAvailable}'/>">Largest image</a>
<c:if test="${not empty mediaIIIFManifestUrl}"> | <a href="${servlet}/iiif/<c:out value='${mediaIIIFManifestUrl}'/>">IIIF manifest</a></c:if>
 | <a href="<i:canonicalDetailURL media="${media}" canonicalServerAddress="${canonicalServerAddress}"/>">Permanent link</a></p>
</c:if>
<c:if test="${not empty searchResult}">
<ul>
<c:forEach var="r" items="${searchResult.results}">
  <li><a href="<i:detailURL id="${r.identity}" title="${r.displayName}"/>"><img src="<c:out value='${r.urlSize1}'/>" alt=""> <c:out value="${r.displayName}"/></a></li>
</c:forEach>
</ul>
</c:if>
