<%-- Layout of a normal page (modelView): the links to the main pages, the page, its model. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<!DOCTYPE html>
<html lang="${rc.locale.language}">
<head>
  <meta charset="UTF-8">
  <title><spring:message code="app.institution.name"/></title>
</head>
<body class="page">
<%@ include file="/WEB-INF/jsp/common/nav.jspf" %>
<p><a href="<i:printFriendlyURL/>">Printer-friendly version</a></p>
<jsp:include page="${body}"/>
<%@ include file="/WEB-INF/jsp/common/model.jspf" %>
</body>
</html>
