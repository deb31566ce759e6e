<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><c:choose><c:when test="${isCreateNew}"><spring:message code="page.collection.new"/></c:when><c:otherwise><c:out value="${collName}"/></c:otherwise></c:choose></h1>
<form method="post" action="${pageContext.request.contextPath}/e/collection/${isCreateNew ? 'new/creation' : lcid}">
  <label><spring:message code="page.collection"/> <input name="collectionName" value="<c:out value="${collName}"/>"></label>
  <c:choose><c:when test="${isCreateNew}">
    <select name="templateName"><c:forEach items="${templates}" var="t"><option><c:out value="${t}"/></option></c:forEach></select>
  </c:when><c:otherwise><input type="hidden" name="templateName" value="<c:out value="${templateName}"/>"></c:otherwise></c:choose>
  <input type="hidden" name="oaiFieldMappings" value="">
  <input type="hidden" name="buyLinkParamName" value="">
  <input type="hidden" name="buyLinkParamSrcField" value="">
  <input type="hidden" name="buyButtonCustomText" value="<c:out value="${buyButtonCustomText}"/>">
  <p>
  <c:forEach items="${fieldList}" var="f"><c:out value="${f}"/> </c:forEach>
  </p>
  <button type="submit"><spring:message code="page.save"/></button>
</form>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
