<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><spring:message code="page.filters.manage"/></h1>
<ul>
<c:forEach items="${filters}" var="f"><li><c:out value="${f.name}"/>: <c:out value="${f.query}"/>
  <c:if test="${f.inQuickSearch}">(<spring:message code="page.filters.quicklist"/>)</c:if>
  <c:if test="${f.mySearch}">
  <form method="post" action="${pageContext.request.contextPath}/e/search/filter">
    <input type="hidden" name="filterId" value="${f.id}">
    <button type="submit" name="actionReq" value="${f['public'] ? 'shareX' : 'share'}"><spring:message code="${f['public'] ? 'page.filters.unshare' : 'page.filters.share'}"/></button>
    <button type="submit" name="actionReq" value="delete"><spring:message code="page.delete"/></button>
  </form>
  </c:if></li></c:forEach>
</ul>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
