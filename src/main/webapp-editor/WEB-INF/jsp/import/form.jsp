<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><spring:message code="page.import"/></h1>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/e/import/${collection.id}">
  <input type="file" name="file">
  <button type="submit"><spring:message code="page.import"/></button>
</form>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
