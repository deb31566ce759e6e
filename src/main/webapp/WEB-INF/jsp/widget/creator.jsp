<%-- widgetCreatorView: links to the widgets that embed the current results in another site. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Create a widget</h1>
<p><spring:message code="link.widgets.create.title"/></p>
<ul>
  <c:set var="widget"><i:widgetURL/></c:set>
  <li><a href="${widget}">Simple widget</a></li>
  <li><a href="${fn:replace(widget, 'widgetFormat=simple', 'widgetFormat=fancy')}">Fancy widget</a></li>
  <li><a href="${fn:replace(widget, 'widgetFormat=simple', 'widgetFormat=ticker')}">Ticker</a></li>
  <li><a href="<i:webWidgetPreviewURL/>">Web widget preview</a></li>
</ul>
<p>Embed: <code><c:out value="<iframe src='"/><i:widgetURL format="simple" escapeQuotes="true"/><c:out value="'></iframe>"/></code></p>
