<%-- organizeMediaGroupView: the order of the media of a group (sorted by fields or moved one by one). --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Organize <c:out value="${formBackingObject.displayName}"/></h1>
<form action="${servlet}/user/groups/organize" method="get">
  <input type="hidden" name="mgid" value="${formBackingObject.id}"><input type="hidden" name="actionType" value="goTo">
  Group <select name="targetGroup"><c:forEach var="t" items="${myMediaGroups}"><option value="${t.id}" <c:if test="${t.id == formBackingObject.id}">selected</c:if>><c:out value="${t.displayName}"/></option></c:forEach></select>
  <input type="submit" value="Go">
</form>
<form action="${servlet}/user/groups/organize" method="get">
  <input type="hidden" name="mgid" value="${formBackingObject.id}"><input type="hidden" name="actionType" value="sort">
  Sort by <select name="sort1"><c:forEach var="f" items="${mediaFields}"><option value="${f.fieldId}"><c:out value="${f.displayName}"/></option></c:forEach></select>
  then <select name="sort2"><option value="0"></option><c:forEach var="f" items="${mediaFields}"><option value="${f.fieldId}"><c:out value="${f.displayName}"/></option></c:forEach></select>
  <input type="submit" value="Sort">
</form>
<ol>
<c:forEach var="m" items="${media}" varStatus="s"><li><c:out value="${m.displayName}"/>
  <form action="${servlet}/user/groups/organize/reorder" method="post"><input type="hidden" name="mgid" value="${formBackingObject.id}">
    <input type="hidden" name="wmid" value="<c:out value='${m.identity}'/>"><input type="submit" value="Move to first"></form>
  <form action="${servlet}/user/groups/organize/reorder" method="post"><input type="hidden" name="mgid" value="${formBackingObject.id}">
    <input type="hidden" name="wmid" value="<c:out value='${m.identity}'/>">
    after <select name="pmid"><c:forEach var="p" items="${media}"><option value="<c:out value='${p.identity}'/>"><c:out value="${p.displayName}"/></option></c:forEach></select>
    <input type="submit" value="Move"></form></li></c:forEach>
</ol>
