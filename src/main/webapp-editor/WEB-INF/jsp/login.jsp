<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><spring:message code="page.signin"/></title></head>
<body>
<h1><spring:message code="page.signin"/></h1>
<c:if test="${not empty shiroLoginFailure}"><div class="error"><spring:message code="page.signin.failed"/></div></c:if>
<form method="post" action="${pageContext.request.contextPath}/e/login">
  <label><spring:message code="page.username"/> <input name="username"></label>
  <label><spring:message code="page.password"/> <input name="password" type="password"></label>
  <button type="submit"><spring:message code="page.signin"/></button>
</form>
</body>
</html>
