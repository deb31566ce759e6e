<%-- rssView: the results of a thumbnail page as an Atom feed. --%>
<%@ page contentType="application/atom+xml; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="i" uri="/WEB-INF/tld/insight.tld" %>
<feed xmlns="http://www.w3.org/2005/Atom">
  <title><c:out value="${empty title ? 'Media' : title}"/></title>
  <id><c:out value="${rc.requestUri}"/></id>
  <updated><i:currentTime/></updated>
<c:forEach var="r" items="${searchResult.results}">
  <entry>
    <title><c:out value="${r.displayName}"/></title>
    <id><i:detailURL id="${r.identity}" title="${r.displayName}"/></id>
    <link href="<i:detailURL id="${r.identity}" title="${r.displayName}"/>"/>
    <updated><i:currentTime/></updated>
    <summary><c:out value="${r.description}"/></summary>
  </entry>
</c:forEach>
</feed>
