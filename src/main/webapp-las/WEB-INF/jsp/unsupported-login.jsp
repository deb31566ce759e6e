<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html>
<head><title>LAS log-in</title></head>
<body>
<h1>LAS log-in</h1>
<form:form modelAttribute="login" method="post">
  <table>
    <tr><td>User server</td><td><form:input path="userServerAddress"/> <form:errors path="userServerAddress"/></td></tr>
    <tr><td>User name</td><td><form:input path="userName"/> <form:errors path="userName"/></td></tr>
    <tr><td>Password</td><td><form:password path="password"/> <form:errors path="password"/></td></tr>
    <tr><td>Institution id</td><td><form:input path="institutionId"/> <form:errors path="institutionId"/></td></tr>
    <tr><td>Collection id</td><td><form:input path="collectionId"/> <form:errors path="collectionId"/></td></tr>
    <tr><td>VC id</td><td><form:input path="vcId"/> <form:errors path="vcId"/></td></tr>
  </table>
  <input type="submit" value="Log in"/>
</form:form>
</body>
</html>
