<%-- detailView: one media item, with the forms that add it to a group and export it. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><c:out value="${media.displayName}"/></h1>
<c:if test="${not empty errorMessage}"><p class="error"><c:out value="${errorMessage}"/></p></c:if>
<c:if test="${not empty media}">
<p><img src="<c:out value='${media.urlSize2}'/>" alt="<c:out value='${media.displayName}'/>"></p>
<p><c:out value="${media.description}"/></p>
<ul>
<c:forEach var="fv" items="${media.fieldValues}"><li><c:out value="${fv.field.displayName}"/>: <c:out value="${fv.value}"/></li></c:forEach>
</ul>
<p><a href="<c:out value='${media.largestUrlAvailable}'/>">Largest image</a>
<c:if test="${not empty mediaIIIFManifestUrl}"> | <a href="${servlet}/iiif/<c:out value='${mediaIIIFManifestUrl}'/>">IIIF manifest</a></c:if>
 | <a href="<i:canonicalDetailURL media="${media}" canonicalServerAddress="${canonicalServerAddress}"/>">Permanent link</a></p>

<h2>Export</h2>
<form action="${servlet}<spring:message code='link.view.detail.export.url'/>" method="get">
  <input type="hidden" name="mid" value="<c:out value='${media.identity}'/>">
  Size <input type="text" name="xres" value="<c:out value='${maxExportResolution}'/>">
  <input type="submit" value="Export">
</form>
<shiro:authenticated>
<h2>Groups</h2>
<form action="${servlet}/user/groups/addToDefault" method="post">
  <input type="hidden" name="mid" value="<c:out value='${media.identity}'/>">
  <input type="submit" value="Add to my default group<c:if test='${not empty defaultGroup}'> (<c:out value='${defaultGroup.displayName}'/>)</c:if>">
</form>
<form action="${servlet}/detail/submit" method="post">
  <input type="hidden" name="mid" value="<c:out value='${media.identity}'/>">
  <select name="mgid"><c:forEach var="g" items="${myGroups}"><option value="${g.id}"><c:out value="${g.displayName}"/></option></c:forEach></select>
  <input type="submit" value="Add to group">
</form>
</shiro:authenticated>
<shiro:notAuthenticated>
<p><a href="<i:loginURL addMediaToDefaultGroup="true" mediaId="${media.identity}"/>">Log in to add this item to your group</a></p>
</shiro:notAuthenticated>
<p><a href="${servlet}/widget/detail/<c:out value='${media.identity}'/>">Embed this item</a></p>
</c:if>
