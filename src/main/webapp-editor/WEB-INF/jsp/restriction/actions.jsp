<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><spring:message code="page.restrictions"/></h1>
<ul>
<c:forEach items="${actionList}" var="a"><li><c:out value="${collectionNameMap[a.collectionId]}"/> <c:out value="${a.query}"/> <c:out value="${a.status}"/></li></c:forEach>
</ul>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
