<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><spring:message code="page.media"/><c:if test="${not empty collection}">: <c:out value="${collection.collectionName}"/></c:if></h1>
<ul>
<c:forEach items="${collections}" var="c"><li><a href="${pageContext.request.contextPath}/e/${c.id}/media/get"><c:out value="${c.collectionName}"/></a></li></c:forEach>
</ul>
<c:if test="${not empty collection}">
<form method="get">
  <input name="q" value="<c:out value="${q}"/>"><input type="hidden" name="search" value="qs">
  <button type="submit"><spring:message code="page.search"/></button>
</form>
<p>
  <a href="${pageContext.request.contextPath}/e/import/${collection.id}"><spring:message code="page.import"/></a> |
  <a href="${pageContext.request.contextPath}/e/edit?id=new&amp;lunaCollectionId=${collection.id}"><spring:message code="page.record.new"/></a>
</p>
<ul>
<c:forEach items="${records}" var="r"><li><a href="${pageContext.request.contextPath}/e/edit/${r.key}?lunaCollectionId=${collection.id}"><c:out value="${r.key}"/></a>
  <c:forEach items="${r.value}" var="m"> <c:out value="${m.fileName}"/></c:forEach></li></c:forEach>
</ul>
<p><c:forEach items="${pagedResults.pages}" var="p"><a href="<c:out value="${p.url}"/>"><c:out value="${p.displayName}"/></a> </c:forEach></p>
<h2><spring:message code="page.filters"/></h2>
<ul>
<c:forEach items="${filters}" var="f"><li><a href="<c:url value="/e/${collection.id}/media/get"><c:param name="q" value="${f.query}"/></c:url>"><c:out value="${f.name}"/></a></li></c:forEach>
</ul>
</c:if>
<a href="${pageContext.request.contextPath}/e/media/manageFilters"><spring:message code="page.filters.manage"/></a>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
