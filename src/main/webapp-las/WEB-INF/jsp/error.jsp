<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>LAS error</title></head>
<body>
<h1>Error</h1>
<p><c:out value="${exception.message}"/></p>
</body>
</html>
