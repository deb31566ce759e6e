<%-- Layout of a web widget (webWidgetModelView, widgetFormat=web or /webwidget/): the page alone. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<!DOCTYPE html>
<html lang="${rc.locale.language}">
<head>
  <meta charset="UTF-8">
  <title><spring:message code="app.institution.name"/></title>
</head>
<body class="webWidget">
<jsp:include page="${body}"/>
<%@ include file="/WEB-INF/jsp/common/model.jspf" %>
</body>
</html>
