<%-- mediaPlayerView: one media item in the player (image or book). --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><c:out value="${media.displayName}"/></h1>
<p><img src="<c:out value='${media.largestUrlAvailable}'/>" alt="<c:out value='${media.displayName}'/>"></p>
<ul><c:forEach var="u" items="${media.fullImageUrls}"><li><a href="<c:out value='${u}'/>"><c:out value="${u}"/></a></li></c:forEach></ul>
<c:if test="${openInLibrary}"><p><a href="<spring:message code='link.nav.luna.library.url'/>">Open the library</a></p></c:if>
