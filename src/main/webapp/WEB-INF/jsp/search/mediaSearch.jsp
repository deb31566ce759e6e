<%-- mediaSearchView: the advanced search form (query syntax FIELD=value, | or ^ for the other operators, "Limit: collection" at the end). --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Advanced search</h1>
<form action="${servlet}<spring:message code='link.view.search.url'/>" method="get">
  <p>Query <input type="text" name="q" size="60" value="<c:out value='${param.q}'/>"></p>
  <p><label><input type="checkbox" name="fullTextSearch" value="fullTextSearch"> <spring:message code="search.text.search.display.name"/></label>
     <label><input type="checkbox" name="annotSearch" value="annotSearch"> annotations</label></p>
  <p><label><input type="checkbox" name="dateRangeSearch" value="dateRangeSearch"> dates</label>
     from <input type="text" name="dateRangeStart"> to <input type="text" name="dateRangeEnd"></p>
  <p>Collections <select name="cic" multiple>
    <c:forEach var="mc" items="${allCollections}"><option value="<c:out value='${mc.abbreviatedName}'/>"><c:out value="${mc.collectionName}"/></option></c:forEach></select></p>
  <input type="submit" value="Search">
</form>
<h2>Fields</h2>
<ul><c:forEach var="f" items="${mediaFields}"><li><c:out value="${f.fieldName}"/>: <c:out value="${f.displayName}"/></li></c:forEach></ul>
<h2>Operators</h2>
<ul><c:forEach var="o" items="${operators}"><li><c:out value="${o}"/></li></c:forEach></ul>
<h2>Categories</h2>
<ul><c:forEach var="t" items="${w4Types}"><li><c:out value="${t.displayName}"/></li></c:forEach></ul>
