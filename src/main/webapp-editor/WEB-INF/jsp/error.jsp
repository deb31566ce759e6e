<%@ include file="/WEB-INF/jsp/common/head.jspf" %>
<h1><spring:message code="page.error"/></h1>
<%@ include file="/WEB-INF/jsp/common/foot.jspf" %>
