<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><spring:message code="page.title"/></h1>
<ul>
<c:forEach items="${collections}" var="c"><li><a href="${pageContext.request.contextPath}/e/collection/${c.id}"><c:out value="${c.collectionName}"/></a></li></c:forEach>
</ul>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
