<%-- recaptchaView: reCAPTCHA v3 check before the page at redirectUrl; the token goes to validationUrl. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Checking your browser</h1>
<div id="recaptcha" data-site-key="<c:out value='${sessionScope.appConfig.recaptchaV3SiteKey}'/>"
     data-validation-url="<c:out value='${validationUrl}'/>" data-redirect-url="<c:out value='${redirectUrl}'/>"></div>
<p><a href="<c:out value='${redirectUrl}'/>">Continue</a></p>
<script src="<spring:message code='recaptcha.server.url'/>/api.js?render=<c:out value='${sessionScope.appConfig.recaptchaV3SiteKey}'/>"></script>
<script>
  var d = document.getElementById('recaptcha').dataset;
  grecaptcha.ready(function () {
    grecaptcha.execute(d.siteKey, {action: 'verify'}).then(function (token) {
      fetch(d.validationUrl, {method: 'POST', headers: {'Content-Type': 'application/json'},
          body: JSON.stringify({token: token, redirectUrl: d.redirectUrl})})
        .then(function (r) { return r.json(); })
        .then(function (j) { if (j.redirectUrl) { window.location = j.redirectUrl; } });
    });
  });
</script>
