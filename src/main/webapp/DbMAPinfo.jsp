<%-- Info page of a DbMAP group, mapped by ManagementServlet at <group URL>/DbMAPinfo with the group's
     database init-params: shows the rows of the query given as the stmt parameter. --%>
<%@ page contentType="text/html" import="java.sql.*,DbMAP.sitselect,DbMAP.db.*" %>
<%! private static String html(String text)
    {
        return text == null ? "" : text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    } %>
<html><head><title>DbMAP info</title></head><body>
<%
    String stmt = request.getParameter("stmt");
    if(stmt == null || stmt.equals(""))
    {
        out.println("<p>No query: give the SELECT statement to show as the stmt parameter.</p>");
    }
    else
    {
        spatialDbConnector aConnector = new spatialDbConnector(new spatialDbConfigurationServlet(config));
        if(aConnector.getConnection() == null)
            out.println("<p>No database connection: " + html(aConnector.getLastError()) + "</p>");
        else try
        {
            PreparedStatement ps = aConnector.getConnection().prepareStatement(stmt);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            out.println("<table border=\"1\"><tr>");
            for(int i = 1; i <= rsmd.getColumnCount(); i++)
                out.println("<th>" + html(rsmd.getColumnName(i)) + "</th>");
            out.println("</tr>");
            while(rs.next())
            {
                out.println("<tr>");
                for(int i = 1; i <= rsmd.getColumnCount(); i++)
                    out.println("<td>" + html(sitselect.TypeAllowed(rsmd.getColumnType(i)) ? rs.getString(i) : "<unsupported>") + "</td>");
                out.println("</tr>");
            }
            out.println("</table>");
            rs.close();
            ps.close();
        }
        catch(SQLException ex)
        {
            out.println("<p>SQL error: " + html(ex.getMessage()) + "</p>");
        }
        finally
        {
            aConnector.FreeConnection();
        }
    }
%>
</body></html>
