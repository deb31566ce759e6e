<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><spring:message code="page.collections"/></h1>
<ul>
<c:forEach items="${collectionList}" var="c"><li><a href="${pageContext.request.contextPath}/e/collection/${c.id}"><c:out value="${c.collectionName}"/></a></li></c:forEach>
</ul>
<a href="${pageContext.request.contextPath}/e/collection/form"><spring:message code="page.collection.new"/></a>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
