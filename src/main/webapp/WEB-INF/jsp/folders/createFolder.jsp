<%-- createFolderView: the form that creates a folder of groups or presentations. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Create a folder</h1>
<%@ include file="/WEB-INF/jsp/common/errors.jspf" %>
<form action="${servlet}/user/folders/create/submit" method="post">
  <input type="hidden" name="type" value="<c:out value='${empty type ? param.type : type}'/>">
  <p>Name <input type="text" name="displayName" value="<c:out value='${formBackingObject.displayName}'/>"></p>
  <p>In folder <select name="parentFolderId"><option value="0">(none)</option>
    <c:forEach var="f" items="${folders}"><option value="${f.id}" <c:if test="${f.id == formBackingObject.parentFolderId}">selected</c:if>><c:out value="${f.displayName}"/></option></c:forEach></select></p>
  <input type="submit" value="Create">
</form>
