<%-- mediaUploadView: uploads media (an upload ticket from /myMedia/uploadTicket, then the media processor). --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Upload media</h1>
<p>Supported formats: <c:out value="${fn:join(supportedMediaFormats, ', ')}"/></p>
<p><a href="${servlet}/myMedia/uploadTicket">Get an upload ticket</a></p>
<p><a href="${servlet}/myMedia/uploadMedia?flash=0">Upload without the flash uploader</a></p>
<p><a href="${servlet}/myMedia/manage">Manage my media</a> | <a href="${servlet}<spring:message code='link.myMedia.url'/>">My media</a></p>
