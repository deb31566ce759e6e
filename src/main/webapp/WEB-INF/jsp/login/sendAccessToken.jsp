<%-- sendAccessTokenView: hands the access token (tokenMessage) to the window that asked for it (targetOrigin). --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Access token</title></head>
<body>
<div id="token" data-message="<c:out value='${tokenMessage}'/>" data-origin="<c:out value='${targetOrigin}'/>"></div>
<script>
  var d = document.getElementById('token').dataset;
  (window.opener || window.parent).postMessage(JSON.parse(d.message), d.origin);
</script>
</body>
</html>
