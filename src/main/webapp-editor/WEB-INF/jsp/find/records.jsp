<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><spring:message code="page.find"/>: <c:out value="${entityName}"/></h1>
<form method="get"><input name="q" value="<c:out value="${query}"/>"><button type="submit"><spring:message code="page.find"/></button></form>
<ul>
<c:forEach items="${recordIdFieldValueMap}" var="r"><li><c:out value="${r.key}"/>: <c:out value="${r.value}"/></li></c:forEach>
</ul>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
