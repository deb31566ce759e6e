<%-- tickerView: the results as a ticker widget. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<ul class="ticker">
<c:forEach var="r" items="${searchResult.results}"><li><a href="<i:detailURL id="${r.identity}" title="${r.displayName}"/>"><c:out value="${r.displayName}"/></a></li></c:forEach>
</ul>
