<%-- clonePresentationView: the form that copies a presentation. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Copy a presentation</h1>
<%@ include file="/WEB-INF/jsp/common/errors.jspf" %>
<c:set var="p" value="${formBackingObject}"/>
<form action="${servlet}/user/presentations/create/submit" method="post">
  <input type="hidden" name="pid" value="${p.id}"><input type="hidden" name="clonePresentation" value="true">
  <input type="hidden" name="returnUrl" value="<c:out value='${returnUrl}'/>">
  <p>Name <input type="text" name="displayName" value="<c:out value='${p.displayName}'/>"></p>
  <p>Description <textarea name="description"><c:out value="${p.description}"/></textarea></p>
  <p>Password <input type="password" name="password" value=""></p>
  <p><label><input type="checkbox" name="publiclyViewable" value="true" <c:if test="${p.publiclyViewable}">checked</c:if>> public</label></p>
  <p>Folder <select name="folderId"><option value="0">(none)</option>
    <c:forEach var="f" items="${myFolders}"><option value="${f.id}" <c:if test="${f.id == p.folderId}">selected</c:if>><c:out value="${f.displayName}"/></option></c:forEach></select></p>
  <input type="submit" value="Copy">
</form>
