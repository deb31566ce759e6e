<%-- workspaceView: my groups and the forms that fill the open presentation (each answers JSON). --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jsp/common/taglibs.jspf" %>
<h1>Workspace</h1>
<h2>My groups</h2>
<ul><c:forEach var="g" items="${groups}"><li><c:out value="${g.displayName}"/>
  <form action="${servlet}/workspace/group/fetchImages" method="get"><input type="hidden" name="mgid" value="${g.id}"><input type="submit" value="Images"></form></li></c:forEach></ul>
<h2>Search images</h2>
<form action="${servlet}/workspace/search/fetchImages" method="get"><input type="text" name="q"> <input type="submit" value="Search"></form>
<h2>Presentations</h2>
<p><a href="${servlet}/workspace/fetchPresentations">My presentations</a></p>
<form action="${servlet}/workspace/fetchSlides" method="get">Presentation id <input type="text" name="pid"> <input type="submit" value="Slides"></form>
<h2>Slides of the open presentation</h2>
<form action="${servlet}/workspace/createSlide" method="post">At position <input type="text" name="index" value="0"> <input type="submit" value="New slide"></form>
<form action="${servlet}/workspace/addImageToWorkspace" method="post">Group id <input type="text" name="mgid"> media id <input type="text" name="mid"> <input type="submit" value="Add image"></form>
<form action="${servlet}/workspace/cloneSlide" method="post">Slide id <input type="text" name="sid"> <input type="submit" value="Copy slide"></form>
<form action="${servlet}/workspace/deleteSlide" method="post">Slide id <input type="text" name="sid"> <input type="submit" value="Delete slide"></form>
<form action="${servlet}/workspace/slideReorder" method="post">Slide id <input type="text" name="sid"> to position <input type="text" name="nip"> <input type="submit" value="Move slide"></form>
<form action="${servlet}/workspace/saveSlide" method="post">Slide id <input type="text" name="sid"> <input type="submit" value="Save slide"></form>
