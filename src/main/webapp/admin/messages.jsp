<%-- DbMAP management: a message from DbMAP.management.ManagementServlet (DbMAP_ADMIN_MSG). --%>
<html>
<head><title>DbMAP management</title></head>
<body>
<h1>DbMAP management</h1>
<p><%= request.getAttribute("DbMAP_ADMIN_MSG") %></p>
<p><a href="<%= request.getContextPath() %>/admin/DbMAPManagement?function=listDbMAPServlets">DbMAP servlets</a></p>
</body>
</html>
