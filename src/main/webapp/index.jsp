<%-- The viewer's address without a page: on to its home page. --%>
<% response.sendRedirect(request.getContextPath() + "/servlet/"); %>
