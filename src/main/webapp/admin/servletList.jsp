<%-- DbMAP management: the DbMAP groups and the other servlets of web.xml (function=listDbMAPServlets). --%>
<%@ page import="java.util.Iterator,java.util.Map,DbMAP.management.ServletDef,DbMAP.management.ServletGroup" %>
<%! String url(ServletDef def) { return def == null ? "" : def.getUrlPattern(); } %>
<% String manage = request.getContextPath() + "/admin/DbMAPManagement"; %>
<html>
<head><title>DbMAP servlets</title></head>
<body>
<h1>DbMAP groups</h1>
<table border="1">
<tr><th>Group</th><th>Server</th><th>Catalog</th><th>Info</th><th></th></tr>
<% for (Iterator it = ((Map) request.getAttribute("groups")).values().iterator(); it.hasNext(); ) {
     ServletGroup group = (ServletGroup) it.next(); %>
<tr>
<td><%= group.getName() %><%= group.isDeleted() ? " (deleted)" : group.isChanged() ? " (changed)" : "" %></td>
<td><%= url(group.getServer()) %></td>
<td><%= url(group.getCatalog()) %></td>
<td><%= url(group.getInfo()) %></td>
<td><a href="<%= manage %>?function=editDbMAPGroup&amp;groupID=<%= group.getName() %>">edit</a>
 <a href="<%= manage %>?function=removeDbMAPGroup&amp;groupID=<%= group.getName() %>">remove</a></td>
</tr>
<% } %>
</table>
<h2>Other servlets</h2>
<table border="1">
<tr><th>Name</th><th>Class</th><th>URL</th></tr>
<% for (Iterator it = ((Map) request.getAttribute("servlets")).values().iterator(); it.hasNext(); ) {
     ServletDef def = (ServletDef) it.next(); %>
<tr><td><%= def.getServletName() %></td><td><%= def.getClazz() %></td><td><%= url(def) %></td></tr>
<% } %>
</table>
<p><a href="<%= manage %>?function=editDbMAPGroup">New group</a>
 | <a href="<%= manage %>?function=saveAllChanges">Save all changes to web.xml</a></p>
</body>
</html>
