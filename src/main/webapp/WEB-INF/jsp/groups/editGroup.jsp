<%-- editMediaGroupView and cloneMediaGroupView: the form that edits or clones a group. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><c:choose><c:when test="${cloneGroup}">Copy a group</c:when><c:otherwise>Group properties</c:otherwise></c:choose></h1>
<%@ include file="/WEB-INF/jsp/common/errors.jspf" %>
<c:set var="g" value="${formBackingObject}"/>
<form action="${servlet}/user/groups/properties/submit" method="post">
  <input type="hidden" name="mgid" value="<c:out value='${empty g ? -1 : g.id}'/>">
  <c:if test="${cloneGroup}"><input type="hidden" name="cloneGroup" value="true"></c:if>
  <input type="hidden" name="returnUrl" value="<c:out value='${returnUrl}'/>">
  <p>Name <input type="text" name="displayName" value="<c:out value='${g.displayName}'/>"></p>
  <p>Description <textarea name="description"><c:out value="${g.description}"/></textarea></p>
  <p>Password <input type="password" name="password" value="<c:out value='${g.password}'/>"></p>
  <p><label><input type="radio" name="publiclyViewable" value="true" <c:if test="${g.publiclyViewable}">checked</c:if>> public</label>
     <label><input type="radio" name="publiclyViewable" value="false" <c:if test="${!g.publiclyViewable}">checked</c:if>> private</label></p>
  <p>Folder <select name="folderId"><option value="0">(none)</option>
    <c:forEach var="f" items="${myFolders}"><option value="${f.id}" <c:if test="${f.id == g.folderId || f.id == defaultFolderId}">selected</c:if>><c:out value="${f.displayName}"/></option></c:forEach></select></p>
  <p><label><input type="checkbox" name="defaultMediaGroup" value="<c:out value='${cloneGroup || empty g || g.id <= 0 ? "" : g.id}'/>" <c:if test="${isDefaultGroup}">checked</c:if>> my default group</label></p>
  <input type="submit" value="Save">
</form>
