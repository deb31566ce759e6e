<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Reschedule a task</title></head>
<body>
<p>Rescheduled <c:out value="${schedulerInformation.taskName}"/> at <c:out value="${schedulerInformation.cronExpression}"/>.</p>
</body>
</html>
