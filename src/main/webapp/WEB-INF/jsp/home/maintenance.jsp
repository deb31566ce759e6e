<%-- maintenanceView: the site is being maintained. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Maintenance</h1>
<p>The site is being maintained. Please come back later.</p>
