<%-- DbMAP management: the form over a group's ServiceBean (attribute "service"); it posts to saveDbMAPGroup.jsp. --%>
<%@ page import="DbMAP.management.beans.ServiceBean" %>
<%! String v(String value) {
      return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
    String field(String label, String name, String value, String type) {
      return "<tr><td>" + label + "</td><td><input type=\"" + type + "\" name=\"" + name + "\" value=\"" + v(value) + "\"></td></tr>\n";
    } %>
<% ServiceBean service = (ServiceBean) request.getAttribute("service");
   boolean isNew = "NEW".equals(service.getOperation());
   Object message = request.getAttribute("DbMAP_ADMIN_MSG"); %>
<html>
<head><title>DbMAP group</title></head>
<body>
<h1><%= isNew ? "New DbMAP group" : "DbMAP group " + v(service.getServiceID()) %></h1>
<% if (message != null) { %><p><b><%= message %></b></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/admin/saveDbMAPGroup.jsp">
<% if (isNew) { %><input type="hidden" name="operation" value="NEW"><% } %>
<table>
<% if (isNew) { %>
<%= field("Group ID", "serviceID", service.getServiceID(), "text") %>
<tr><td colspan="2">URLs of a new group are prefixes: /DbMAPservlet, /DbMAPservletCAT and /DbMAPinfo are added.</td></tr>
<% } else { %>
<tr><td>Group ID</td><td><input type="text" name="serviceID" value="<%= v(service.getServiceID()) %>" readonly></td></tr>
<tr><td>Operation</td><td><select name="operation"><option>EDIT</option><option>DELETE</option></select></td></tr>
<% } %>
<%= field("Server URL", "serverURL", service.getServerURL(), "text") %>
<%= field("Catalog URL", "catalogURL", service.getCatalogURL(), "text") %>
<%= field("Info URL", "infoURL", service.getInfoURL(), "text") %>
<%= field("Info page", "infoPage", service.getInfoPage(), "text") %>
<%= field("Spatial database type (SDA, POSTGIS, ORACLE_LOCATOR, ORACLE_SPATIAL)", "spatialDatabaseType", service.getSpatialDatabaseType(), "text") %>
<%= field("Oracle SRID", "SRID", service.getSRID(), "text") %>
<%= field("DataSource (JNDI)", "dataSource", service.getDataSource(), "text") %>
<%= field("Connection driver", "connectionDriver", service.getConnectionDriver(), "text") %>
<%= field("Connection URL", "connectionURL", service.getConnectionURL(), "text") %>
<%= field("Connection user name", "connectionUsername", service.getConnectionUsername(), "text") %>
<%= field("Connection password", "connectionPassword", service.getConnectionPassword(), "password") %>
<%= field("Confirm the password", "connectionPassword2", service.getConnectionPassword2(), "password") %>
<%= field("JPEG quality", "jpegQuality", service.getJpegQuality(), "text") %>
<%= field("ECW path", "ecwPath", service.getEcwPath(), "text") %>
<%= field("TIFF path", "tiffPath", service.getTiffPath(), "text") %>
<%= field("DWG path", "dwgPath", service.getDwgPath(), "text") %>
<%= field("RMI ECW URL", "rmiEcwURL", service.getRmiEcwURL(), "text") %>
<%= field("RMI TIFF URL", "rmiTifURL", service.getRmiTifURL(), "text") %>
<%= field("RMI DWG URL", "rmiDwgURL", service.getRmiDwgURL(), "text") %>
<%= field("Allow shapefiles (Y/N)", "allowShapefiles", service.getAllowShapefiles(), "text") %>
<%= field("Allow updates (Y/N)", "allowUpdates", service.getAllowUpdates(), "text") %>
<%= field("Allow execute (Y/N)", "allowExecute", service.getAllowExecute(), "text") %>
</table>
<input type="submit" value="Save">
</form>
<p><a href="<%= request.getContextPath() %>/admin/DbMAPManagement?function=listDbMAPServlets">DbMAP servlets</a></p>
</body>
</html>
