<%-- widgetDetailView: links to the widgets that embed one media item in another site. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Embed this item</h1>
<ul>
  <c:set var="widget"><i:widgetURL/></c:set>
  <li><a href="${widget}">Simple widget</a></li>
  <li><a href="${fn:replace(widget, 'widgetFormat=simple', 'widgetFormat=fancy')}">Fancy widget</a></li>
</ul>
