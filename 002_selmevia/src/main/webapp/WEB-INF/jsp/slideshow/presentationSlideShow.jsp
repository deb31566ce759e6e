<%-- presentationSlideShowView: the slides of a presentation. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><c:out value="${presentation.displayName}"/></h1>
<p><c:out value="${presentation.description}"/></p>
<ol>
<c:forEach var="s" items="${slides}"><li><c:out value="${s.description}"/>
  <ul><c:forEach var="sm" items="${s.slideImages}"><li><c:out value="${sm}"/></li></c:forEach></ul></li></c:forEach>
</ol>
<c:if test="${not empty returnUrl}"><p><a href="<c:out value='${returnUrl}'/>">Back</a></p></c:if>
