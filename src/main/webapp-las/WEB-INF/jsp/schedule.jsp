<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html>
<head><title>Schedule a task</title></head>
<body>
<h1>Schedule a task for <c:out value="${collectionName}"/></h1>
<c:if test="${schedulerInformation.sameTaskAlreadyScheduled}"><p>A task is scheduled for this collection already.</p></c:if>
<form:form modelAttribute="schedulerInformation" method="post">
  <%@ include file="schedule-fields.jspf" %>
  <%@ include file="cron-fields.jspf" %>
  <input type="submit" value="Schedule"/>
</form:form>
</body>
</html>
