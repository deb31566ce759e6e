<%-- presentationSlideShowView: the slides of a presentation, fetched from /slideshow/fetchSlides (JSON). --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1><c:out value="${presentation.displayName}"/></h1>
<p><c:out value="${presentation.description}"/></p>
<ol id="slides" data-url="${servlet}/slideshow/fetchSlides?pid=${presentation.id}"></ol>
<script>
  // nested objects come as JSON text (JsonView's recurse depth)
  function parsed(v) { return typeof v === 'string' ? JSON.parse(v) : v; }
  var slides = document.getElementById('slides');
  fetch(slides.dataset.url, {credentials: 'same-origin'}).then(function (r) { return r.json(); }).then(function (list) {
    if (!Array.isArray(list)) { return; }
    list.forEach(function (s) {
      var li = document.createElement('li');
      li.appendChild(document.createTextNode(s.description || ''));
      parsed(s.slideImages || []).forEach(function (si) {
        var m = parsed(si.media);
        if (m) { var img = document.createElement('img'); img.src = m.urlSize2; img.alt = m.displayName || ''; li.appendChild(img); }
      });
      slides.appendChild(li);
    });
  });
</script>
<c:if test="${not empty returnUrl}"><p><a href="<c:out value='${returnUrl}'/>">Back</a></p></c:if>
