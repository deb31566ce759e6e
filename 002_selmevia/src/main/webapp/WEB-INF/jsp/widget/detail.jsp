<%-- widgetDetailView: links to the widgets that embed one media item in another site. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Embed this item</h1>
<ul>
  <li><a href="<i:widgetURL format="simple"/>">Simple widget</a></li>
  <li><a href="<i:widgetURL format="fancy"/>">Fancy widget</a></li>
</ul>
