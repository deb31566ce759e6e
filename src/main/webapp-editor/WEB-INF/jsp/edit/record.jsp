<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><c:out value="${entityName}"/> <c:out value="${id}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/e/${lunaCollectionId}/record/save/${id}">
  <textarea name="record" rows="20" cols="100"><c:out value="${recordJson}"/></textarea>
  <%-- "value" names the action as PermissionsAuthorizationFilter reads it (a commit needs commit:entity) --%>
  <button type="submit" name="value" value='{"actionReq":"save"}'><spring:message code="page.save"/></button>
  <button type="submit" name="value" value='{"actionReq":"commit"}'><spring:message code="page.commit"/></button>
</form>
<c:if test="${id != 'new'}">
<p><spring:message code="page.media"/>: <c:forEach items="${mappedMedias}" var="m"><c:out value="${m}"/> </c:forEach></p>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/e/${lunaCollectionId}/record/uploadMedia/${id}">
  <input type="file" name="file">
  <button type="submit"><spring:message code="page.record.uploadMedia"/></button>
</form>
<form method="post" action="${pageContext.request.contextPath}/e/${lunaCollectionId}/record/copy/${id}"><button type="submit"><spring:message code="page.record.copy"/></button></form>
<form method="post" action="${pageContext.request.contextPath}/e/${lunaCollectionId}/record/delete/${id}"><button type="submit"><spring:message code="page.delete"/></button></form>
</c:if>
<ul><c:forEach items="${related}" var="r"><li><c:out value="${r}"/></li></c:forEach></ul>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
