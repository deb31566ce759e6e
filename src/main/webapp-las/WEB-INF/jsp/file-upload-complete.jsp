<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Upload complete</title></head>
<body>
<p>The new index is in place (upload started <c:out value="${map.now}"/>).</p>
</body>
</html>
