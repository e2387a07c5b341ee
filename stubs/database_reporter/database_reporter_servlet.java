/*
 * Plain stand-in for the database catalog servlet (database_reporter), outside code that no
 * package registry serves. ManagementServlet writes it into web.xml as a group's DbMAP_CAT
 * servlet; here it only answers, naming itself and its servlet name, so that a saved group
 * deploys and its catalog URL answers. It reports no catalog.
 */
package database_reporter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class database_reporter_servlet extends HttpServlet
{
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        response.setContentType("text/plain");
        response.getWriter().print("Database catalog stand-in [" + getServletName() + "]: no catalog is reported.");
    }
}
