<%-- slideShowView: the media of a group, search or collection one after the other. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><c:out value="${title}"/></h1>
<ol>
<c:forEach var="r" items="${sr.results}"><li><a href="<i:detailURL id="${r.identity}" title="${r.displayName}"/>"><c:out value="${r.displayName}"/></a></li></c:forEach>
<c:forEach var="m" items="${media}"><li><img src="<c:out value='${m.urlSize2}'/>" alt=""> <a href="<i:detailURL id="${m.identity}" title="${m.displayName}"/>"><c:out value="${m.displayName}"/></a></li></c:forEach>
</ol>
<c:if test="${not empty returnUrl}"><p><a href="<c:out value='${returnUrl}'/>">Back</a></p></c:if>
