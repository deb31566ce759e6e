<%-- Layout of a media template (mediaTemplateView, parameter mediaTemplate; the mediaTemplate tag writes its
     address): the values of the template request (template path, view, extension, group, viewer). --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${param.view}"/></title></head>
<body class="mediaTemplate">
<dl>
  <dt>tpath</dt><dd><c:out value="${param.tpath}"/></dd>
  <dt>view</dt><dd><c:out value="${param.view}"/></dd>
  <dt>ext</dt><dd><c:out value="${param.ext}"/></dd>
  <dt>mgid</dt><dd><c:out value="${param.mgid}"/></dd>
  <dt>viewType</dt><dd><c:out value="${param.viewType}"/></dd>
  <dt>viewerType</dt><dd><c:out value="${param.viewerType}"/></dd>
</dl>
<c:if test="${param.ext == 'restricted'}"><p><spring:message code="common.unknow.or.insufficient.privilege"/></p></c:if>
</body>
</html>
