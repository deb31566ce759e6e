<%-- editFolderView: the form that edits a folder. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Folder properties</h1>
<%@ include file="/WEB-INF/jsp/common/errors.jspf" %>
<form action="${servlet}/user/folders/properties" method="post">
  <input type="hidden" name="fid" value="${formBackingObject.id}"><input type="hidden" name="formSubmit" value="true">
  <input type="hidden" name="returnUrl" value="<c:out value='${returnUrl}'/>">
  <p>Name <input type="text" name="displayName" value="<c:out value='${formBackingObject.displayName}'/>"></p>
  <p>In folder <select name="parentFolderId"><option value="0">(none)</option>
    <c:forEach var="f" items="${folders}"><option value="${f.id}" <c:if test="${f.id == formBackingObject.parentFolderId}">selected</c:if>><c:out value="${f.displayName}"/></option></c:forEach></select></p>
  <input type="submit" value="Save">
</form>
