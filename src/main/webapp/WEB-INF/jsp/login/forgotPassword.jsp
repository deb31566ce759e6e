<%-- forgotPasswordView: asks for the e-mail address to send a password reset to. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Forgot your password?</h1>
<c:if test="${not empty loginMessage}"><p class="message"><spring:message code="${loginMessage}" text="${loginMessage}"/></p></c:if>
<form action="${servlet}/forgotPassword" method="post">
  <p>E-mail <input type="text" name="email"></p>
  <input type="submit" value="Send">
</form>
