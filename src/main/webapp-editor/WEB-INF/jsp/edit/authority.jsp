<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1 class="authority"><c:out value="${authorityDisplayName}"/> <c:out value="${entityName}"/> <c:out value="${id}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/e/${lunaCollectionId}/record/save/${id}">
  <textarea name="record" rows="20" cols="100"><c:out value="${recordJson}"/></textarea>
  <button type="submit"><spring:message code="page.save"/></button>
</form>
<ul><c:forEach items="${related}" var="r"><li><c:out value="${r}"/></li></c:forEach></ul>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
