<%-- mediaEditView: the form that edits the selected uploaded media. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Edit my media</h1>
<form action="${servlet}/myMedia/update" method="post">
  <input type="hidden" name="mediaCount" value="${fn:length(media)}">
  <c:forEach var="m" items="${media}" varStatus="s">
    <fieldset>
      <input type="hidden" name="mediaId${s.index}" value="<c:out value='${m.identity}'/>">
      <p>Title <input type="text" name="title${s.index}" value="<c:out value='${m.displayName}'/>"></p>
      <p>Description <textarea name="description${s.index}"><c:out value="${m.description}"/></textarea></p>
      <p>Copyright <input type="text" name="copyright${s.index}" value="<c:out value='${m.copyright}'/>"></p>
      <p>Tag <input type="text" name="tag${s.index}" value=""></p>
    </fieldset>
  </c:forEach>
  <input type="submit" value="Save">
</form>
