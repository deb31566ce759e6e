<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html>
<head><title>Reschedule the loader</title></head>
<body>
<h1>Reschedule the loader <c:out value="${schedulerInformation.taskName}"/></h1>
<form:form modelAttribute="schedulerInformation" method="post">
  <%@ include file="cron-fields.jspf" %>
  <input type="submit" value="Reschedule"/>
</form:form>
</body>
</html>
