<%-- sharePreview: the Open Graph description of a shared media item, then the item itself. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title><c:out value="${ogTitle}"/></title>
  <meta property="og:title" content="<c:out value='${ogTitle}'/>">
  <meta property="og:description" content="<c:out value='${ogDesc}'/>">
  <meta property="og:image" content="<c:out value='${ogImageUrl}'/>">
  <meta property="og:url" content="<c:out value='${viewUrl}'/>">
  <meta http-equiv="refresh" content="0; url=<c:out value='${viewUrl}'/>">
</head>
<body><p><a href="<c:out value='${viewUrl}'/>"><c:out value="${ogTitle}"/></a></p></body>
</html>
