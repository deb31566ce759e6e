<%-- accessErrorView: the request was refused (export, upload, OAI, thumbnails). --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Access refused</h1>
<p><c:out value="${empty error ? errorMessage : error}"/></p>
<c:if test="${empty error && empty errorMessage}"><p><spring:message code="common.unknow.or.insufficient.privilege"/></p></c:if>
