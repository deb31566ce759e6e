<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Schedule a task</title></head>
<body>
<c:choose>
  <c:when test="${map.scheduled}">
    <p>Scheduled <c:out value="${map.schedulerInformation.taskType}"/> task
      <c:out value="${map.schedulerInformation.taskName}"/> at <c:out value="${map.schedulerInformation.cronExpression}"/>.</p>
  </c:when>
  <c:otherwise><p>The task was not scheduled.</p></c:otherwise>
</c:choose>
</body>
</html>
