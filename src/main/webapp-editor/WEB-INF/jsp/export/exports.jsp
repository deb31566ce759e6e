<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><spring:message code="page.exports"/></h1>
<ul>
<c:forEach items="${exportList}" var="e"><li><a href="${pageContext.request.contextPath}/e/export/download/${e.id}"><c:out value="${e.filename}"/></a> <c:out value="${collectionNameMap[e.collectionId]}"/> <c:out value="${e.status}"/></li></c:forEach>
</ul>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
