<%-- registerView: the registration form. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Register</h1>
<%@ include file="/WEB-INF/jsp/common/errors.jspf" %>
<form action="${servlet}<spring:message code='link.register.url'/>" method="post">
  <input type="hidden" name="formSubmit" value="true">
  <p>User name <input type="text" name="username" value="<c:out value='${username}'/>"></p>
  <p>Password <input type="password" name="password"></p>
  <p>Confirm password <input type="password" name="passwordConfirm"></p>
  <p>First name <input type="text" name="firstName" value="<c:out value='${firstName}'/>"></p>
  <p>Last name <input type="text" name="lastName" value="<c:out value='${lastName}'/>"></p>
  <p>E-mail <input type="text" name="email" value="<c:out value='${email}'/>"></p>
  <p>Thumbnails per page <input type="text" name="defaultPageSize" value="<c:out value='${defaultPageSize}'/>"></p>
  <p>Thumbnail size <input type="text" name="defaultThumbnailSize" value="<c:out value='${defaultThumbnailSize}'/>"></p>
  <p>Comment <textarea name="comment"><c:out value="${comment}"/></textarea></p>
  <input type="submit" value="Register">
</form>
