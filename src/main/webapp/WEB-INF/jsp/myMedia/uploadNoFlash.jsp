<%-- mediaUploadNoFlashView: uploads media to the media processor with an upload ticket. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Upload media</h1>
<p>Supported formats: <c:out value="${fn:join(supportedMediaFormats, ', ')}"/></p>
<p><a href="${servlet}/myMedia/uploadTicket">Get an upload ticket</a>, then send the files to the media processor:</p>
<c:set var="processMedia"><spring:message code='mediaProcessor.baseUrl'/>/processMedia?cmd=upload&ticketId=</c:set>
<form action="<c:out value='${processMedia}'/>" data-action="<c:out value='${processMedia}'/>" method="post" enctype="multipart/form-data"
      onsubmit="this.action = this.dataset.action + encodeURIComponent(this.ticketId.value)">
  Ticket <input type="text" name="ticketId"> File <input type="file" name="file">
  <input type="submit" value="Upload">
</form>
<form action="${servlet}/myMedia/getUploadedMediaList" method="get">Ticket <input type="text" name="ticketId"> <input type="submit" value="Uploaded media"></form>
