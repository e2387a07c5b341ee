package DbMAP.gps;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A trivial servlet that stores and retrieves GPS data.
 *
 */
public class gpsServlet extends HttpServlet
{
    private static final String CONTENT_TYPE = "text/html; charset=windows-1252";
    
    /**
    * Positions list.
    */
    private Vector ids = null;
    private Vector xPositions = null;
    private Vector yPositions = null;
    
    /**
     * Initialize global variables
     */
    public void init() throws ServletException
    {
        this.ids= new Vector();
        this.xPositions= new Vector();
        this.yPositions= new Vector();
    }

    public void destroy()
    {
    }

    /**
     * Stores or sends the GPS data in a text form.
     * GPS data are transmitted in the form ID|X|Y|ID2|X2|Y2|...
     *
     * @param request HttpServletRequest the servlet request.
     * @param response HttpServletResponse the servlet response where the results are to be transmitted.
     * @throws IOException On any I/O-related problem.
     * @throws ServletException On any problem.
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        String Function= "";

        /**
        * 1: Parse the parameters that are common to any service.
        */
        Function= request.getParameter("function");

        ServletOutputStream out = response.getOutputStream();

        if(Function== null)
        {
            out.println(this.getServletInfo());
        }
        /**
        * Call with the parameter: setPosition.
        */
        else if(Function.equalsIgnoreCase("SETPOSITION"))
        {
            /**
            * 3: Read the GPS data.
            */
            String newID= request.getParameter("id");
            if(newID== null)
                throw new ServletException("Parameter \"id\" not supplied!");
            Double x= Double.valueOf(request.getParameter("x"));
            Double y= Double.valueOf(request.getParameter("y"));

            /**
            * 4: Try to find if a position with the requested ID already exists, and replace it.
            */
            boolean Found= false;
            synchronized(this.ids)
            {
            for(int i= 0; i< this.ids.size(); i++)
            {
                if(((String)this.ids.elementAt(i)).equals(newID))
                {
                    Found= true;
                    this.xPositions.setElementAt(x, i);
                    this.yPositions.setElementAt(y, i);
                }
            }

            /**
            * 4: If not found, then insert a new position.
            */
            if(!Found)
            {
                this.xPositions.addElement(x);
                this.yPositions.addElement(y);
                this.ids.addElement(newID);
            }
            }
        }
        /**
        * Call with the parameter: getPositions.
        */
        else if(Function.equalsIgnoreCase("GETPOSITIONS"))
        {
            /**
            * Return the GPS data.
            */
            synchronized(this.ids)
            {
            for(int i= 0; i< this.ids.size(); i++)
            {
                out.print((String)this.ids.elementAt(i));
                out.print("|");
                out.print(this.xPositions.elementAt(i).toString());
                out.print("|");
                out.print(this.yPositions.elementAt(i).toString());
                out.print("|");
            }
            }
        }
        else
        {
            /**
            * Default return: current servlet version.
            */
            out.println(this.getServletInfo());
        }
    }

    //Get Servlet information
    public String getServletInfo()
    {
        return "DbMAP.gps.gpsServlet - (c) 2002-2003 Example Company - DbMAP Asj GPS Servlet - v.2003.05.28";
    }
}
