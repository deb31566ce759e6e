<%-- Layout of the workspace (workspaceModelView): the links to the main pages, the workspace page, its model. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<!DOCTYPE html>
<html lang="${rc.locale.language}">
<head>
  <meta charset="UTF-8">
  <title><spring:message code="app.institution.name"/> - Workspace</title>
</head>
<body class="workspace">
<%@ include file="/WEB-INF/jsp/common/nav.jspf" %>
<jsp:include page="${body}"/>
<%@ include file="/WEB-INF/jsp/common/model.jspf" %>
</body>
</html>
