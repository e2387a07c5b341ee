<%-- Info page of a DbMAP group, mapped by ManagementServlet at <group URL>/DbMAPinfo with the group's
     database init-params: shows the rows of the query given as the stmt parameter. --%>
<%@ page contentType="text/html" import="java.sql.*,DbMAP.sitselect,DbMAP.db.*,DbMAP.updaters.DbUpdater" %>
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
            out.println("<p>No database connection: " + DbUpdater.escapeHtml(aConnector.getLastError()) + "</p>");
        else try
        {
            PreparedStatement ps = aConnector.getConnection().prepareStatement(stmt);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            out.println("<table border=\"1\"><tr>");
            for(int i = 1; i <= rsmd.getColumnCount(); i++)
                out.println("<th>" + DbUpdater.escapeHtml(rsmd.getColumnName(i)) + "</th>");
            out.println("</tr>");
            while(rs.next())
            {
                out.println("<tr>");
                for(int i = 1; i <= rsmd.getColumnCount(); i++)
                    out.println("<td>" + DbUpdater.escapeHtml(sitselect.TypeAllowed(rsmd.getColumnType(i)) ? rs.getString(i) : "<unsupported>") + "</td>");
                out.println("</tr>");
            }
            out.println("</table>");
            rs.close();
            ps.close();
        }
        catch(SQLException ex)
        {
            out.println("<p>SQL error: " + DbUpdater.escapeHtml(ex.getMessage()) + "</p>");
        }
        finally
        {
            aConnector.FreeConnection();
        }
    }
%>
</body></html>
