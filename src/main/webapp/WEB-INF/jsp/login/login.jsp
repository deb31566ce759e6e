<%-- loginView: the login form (plain, or before adding media or a page to the default group or cloning a group). --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Log in</h1>
<c:if test="${not empty loginMessage}"><p class="message"><spring:message code="${loginMessage}" text="${loginMessage}"/></p></c:if>
<c:set var="loginAction" value="${empty secureLoginUrl ? rc.requestUri : secureLoginUrl}"/>
<form action="<c:out value='${loginAction}'/>" method="post">
  <p>User name <input type="text" name="username" value="<c:out value='${username}'/>"></p>
  <p>Password <input type="password" name="password"></p>
  <c:if test="${not empty returnUrl}"><input type="hidden" name="returnUrl" value="<c:out value='${returnUrl}'/>"></c:if>
  <c:if test="${not empty origin}"><input type="hidden" name="origin" value="<c:out value='${origin}'/>"></c:if>
  <c:if test="${not empty pageId}"><input type="hidden" name="pageId" value="<c:out value='${pageId}'/>"></c:if>
  <c:if test="${not empty recaptchaPublicKey}">
    <iframe src="<spring:message code='recaptcha.server.url'/>/api/noscript?k=<c:out value='${recaptchaPublicKey}'/>" height="300" width="500"></iframe>
    <p><textarea name="recaptcha_challenge_field" rows="3" cols="40"></textarea>
    <input type="hidden" name="recaptcha_response_field" value="manual_challenge"></p>
  </c:if>
  <input type="submit" value="Log in">
</form>
<p><a href="${servlet}/forgotPassword">Forgot your password?</a> | <a href="${servlet}<spring:message code='link.register.url'/>">Register</a></p>
