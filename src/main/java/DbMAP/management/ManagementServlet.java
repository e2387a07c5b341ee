/*
 * Loads the web application's web.xml into a DOM at startup. It turns the servlet and
 * servlet-mapping entries into ServletDef objects, a set of known URL patterns, and named
 * ServletGroup objects that each hold up to three roles: server, catalog and info. Each request
 * must come from the local machine and names a "function" that lists groups, opens the edit form,
 * records a new, edited or deleted group in memory, or writes everything back. Edits only change
 * the in-memory groups; saveAllChanges applies them to the DOM and serializes it over web.xml. The
 * static LOCK serializes the handlers that touch the shared maps and the DOM.
 */
package DbMAP.management;

import DbMAP.management.beans.ServiceBean;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All instance fields are filled once by init and then read or changed by requests, so they depend
 * on init having finished first, as the servlet container ensures before any request is served.
 */
public class ManagementServlet
    extends HttpServlet
{
    /**
     * Static, so every instance of this class in the JVM shares it; saveGroup, saveAllChanges, the
     * remove function and listServlets take it around their use of groups, urlPatterns or the DOM.
     */
    private static final Object LOCK = new Object();
    
    private static final String MESSAGES_PAGE = "/admin/messages.jsp";
    /**
     * Request attribute the admin JSPs read to show a status or error text; saveGroup puts HTML
     * fragments joined by <br> into it.
     */
    private static final String ADMIN_MSG_ATTR = "DbMAP_ADMIN_MSG";
    
    /**
     * saveAllChanges serializes this in-memory copy, so changes made to web.xml on disk after
     * startup are overwritten by the next save.
     */
    private Document document;
    
    /**
     * The management servlet's own servlet and servlet-mapping elements, captured by loadServlets;
     * new elements are inserted right before them. If web.xml has no entry named managementservlet
     * they stay null, and DOM insertBefore with a null reference appends at the end of the root.
     */
    private Node managementServletNode;
    private Node managementMappingNode;
    
    /**
     * Keyed by servlet-name and kept sorted by TreeMap; after loadGroups it holds only the
     * definitions that were not taken as a group's server, catalog or info role.
     */
    private Map servlets;
    /**
     * Keyed by group name, which for groups made by saveGroup is the service ID; sorted by key.
     */
    private Map groups;
    /**
     * Used as a set: the keys are every url-pattern found in web.xml plus the URLs of groups
     * created since startup, and the values are placeholder objects. saveGroup rejects a new group
     * whose URL is already a key.
     */
    private Map urlPatterns;
    
    /**
     * Parses web.xml with validation off and entity references left unexpanded, giving the entity
     * resolver the real path of the DTD copy under WEB-INF. Any parse or I/O failure is rethrown
     * as ServletException, so the container does not put the servlet into service.
     */
    public void init() throws ServletException
    {
        InputStream is = null;
        try
        {
            String dtd = getServletContext().getRealPath("/WEB-INF/web-app_2_3.dtd");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false); 
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            String file = getServletContext().getRealPath("/WEB-INF/web.xml");
            builder.setEntityResolver(new MyEntityResolver(dtd));
            is = new FileInputStream(file);
            document = builder.parse(is);
        }
        catch(ParserConfigurationException ex)
        {
            throw new ServletException(ex);
        }
        catch(SAXException ex)
        {
            throw new ServletException(ex);
        }
        catch(IOException ex)
        {
            throw new ServletException(ex);
        }
        finally
        {
            try // --> we cannot close a non-existing stream :-)
            {
                // A failure while closing is swallowed, so it cannot replace an exception already
                // thrown by the parse.
                is.close();
            }
            catch(Exception ex)
            {
            }
        }
        // Order matters: loadGroups reads the servlets map that loadServlets builds and removes
        // entries from it.
        loadServlets();
        loadGroups();
    }
    
    /**
     * Scans only the root's direct children. A servlet element becomes a ServletDef, which is
     * stored only when it has a servlet-class of DbMAP.sitservlet or
     * database_reporter.database_reporter_servlet, or a jsp-file other than the two excluded
     * pages. A servlet-mapping adds its url-pattern to urlPatterns, and also to the definition
     * when its servlet-name is already stored.
     */
    private void loadServlets()
    {
        servlets = new TreeMap();
        urlPatterns = new HashMap();
        NodeList childs = document.getDocumentElement().getChildNodes();
        for(int i=0; i<childs.getLength(); i++)
        {
            Node tmpMain = childs.item(i);
            if(tmpMain.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if(tmpMain.getNodeName().equals("servlet"))
            {
                ServletDef def = new ServletDef();
                NodeList tmpChilds = tmpMain.getChildNodes();
                for(int j=0; j<tmpChilds.getLength(); j++)
                {
                    Node tmp = tmpChilds.item(j);
                    if(tmp.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    if(tmp.getNodeName().equals("icon"))
                    {
                        def.setIcon(getNodeText(tmp));
                    }
                    else if(tmp.getNodeName().equals("servlet-name"))
                    {
                        String name = getNodeText(tmp);
                        // Recorded before the class filter below, so the node is captured whatever
                        // class this servlet has.
                        if(name.equals("managementservlet"))
                        {
                            managementServletNode = tmpMain;
                            // --> this servlet is excluded for editing!
                        }
                        def.setServletName(name);
                    }
                    else if(tmp.getNodeName().equals("display-name"))
                    {
                        def.setDisplayName(getNodeText(tmp));
                    }
                    else if(tmp.getNodeName().equals("description"))
                    {
                        def.setDescription(getNodeText(tmp));
                    }
                    else if(tmp.getNodeName().equals("servlet-class"))
                    {
                        String clazz = getNodeText(tmp);
                        // Leaving the loop here stops reading the remaining children and leaves
                        // clazz unset, so the check after the loop drops the servlet. Example:
                        // servlet-class a.b.Other leads to break, getClazz() stays null, and the
                        // definition is not put into servlets.
                        if(!"DbMAP.sitservlet".equals(clazz) &&
                           !"database_reporter.database_reporter_servlet".equals(clazz))
                        {
                            break; // --> not interesting!
                        }
                        def.setClazz(clazz);
                        def.setIsJsp(false);
                    }
                    else if(tmp.getNodeName().equals("jsp-file"))
                    {
                        String clazz = getNodeText(tmp);
                        def.setClazz(clazz);
                        def.setIsJsp(true);
                    }
                    else if(tmp.getNodeName().equals("init-param"))
                    {
                        NodeList tmpList = tmp.getChildNodes();
                        InitParam param = new InitParam();
                        // This loop reuses tmp for the nested elements; the outer loop reloads tmp
                        // from tmpChilds on every pass, so the reuse does not disturb it. A
                        // missing param-name, param-value or description leaves that field unset.
                        for(int z=0; z<tmpList.getLength(); z++)
                        {
                            tmp = tmpList.item(z);
                            if(tmp.getNodeType() != Node.ELEMENT_NODE)
                                continue;
                            if(tmp.getNodeName().equals("param-name"))
                                param.name = getNodeText(tmp);
                            else if(tmp.getNodeName().equals("param-value"))
                                param.value = getNodeText(tmp);
                            else if(tmp.getNodeName().equals("description"))
                                param.description = getNodeText(tmp);
                        }
                        def.addInitParam(param);
                    }
                    else if(tmp.getNodeName().equals("load-on-startup"))
                    {
                        def.setLoadOnStartup(getNodeText(tmp));
                    }
                    else if(tmp.getNodeName().equals("run-as"))
                    {
                        def.setRunAs(getNodeText(tmp));
                    }
                    else if(tmp.getNodeName().equals("security-role-ref"))
                    {
                        def.setSecurityRoleRef(getNodeText(tmp));
                    }
                }
                // Only definitions that received a class or JSP path are stored. A later servlet
                // element with the same servlet-name replaces the earlier one in the map.
                if((def.getClazz() != null) && (!def.getClazz().equals("/DbMAPsetPrj.jsp")) && 
                        (!def.getClazz().equals("/DbMAPgetPrj.jsp")))
                    servlets.put(def.getServletName(), def);
            }
            else if(tmpMain.getNodeName().equals("servlet-mapping"))
            {
                // The definition is looked up by name in servlets, so a mapping attaches only to
                // servlet elements read before it and kept by the filter.
                ServletDef def = null;
                NodeList tmpChilds = tmpMain.getChildNodes();
                for(int j=0; j<tmpChilds.getLength(); j++)
                {
                    Node tmp = tmpChilds.item(j);
                    if(tmp.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    if(tmp.getNodeName().equals("servlet-name"))
                    {
                        String name = getNodeText(tmp);
                        if(name.equals("managementservlet"))
                        {
                            managementMappingNode = tmpMain;
                            // --> this servlet is excluded for editing!
                        }
                        def = (ServletDef)servlets.get(name);
                    }
                    else if(tmp.getNodeName().equals("url-pattern"))
                    {
                        String urlPattern = getNodeText(tmp);
                        // Recorded for every mapping, whether its servlet was kept or not, so that
                        // saveGroup can refuse any URL already in use.
                        urlPatterns.put(urlPattern, new Object());
                        // Each url-pattern child is passed to the definition in document order.
                        if(def != null)
                            def.setUrlPattern(urlPattern);
                    }
                }
            }
        }
            
    }
    
    /**
     * Walks servlets in key order and files each definition whose getGroup() is non-empty under
     * that group name, creating the ServletGroup the first time the name is seen. A getName() of
     * DbMAP, DbMAP_CAT or DbMAPinfo, in any case, fills the server, catalog or info role. The
     * definition is then dropped from servlets through the iterator, which avoids the
     * ConcurrentModificationException that servlets.remove would raise during the walk.
     */
    private void loadGroups()
    {
        groups = new TreeMap();
        Iterator iter = servlets.keySet().iterator();
        while(iter.hasNext())
        {
            ServletDef def = (ServletDef)servlets.get(iter.next());
            String groupName = def.getGroup();
            // Definitions without a group stay in servlets as standalone entries.
            if((groupName == null) || groupName.equals(""))
                continue;
            ServletGroup group = (ServletGroup)groups.get(groupName);
            if(group == null)
            {
                group = new ServletGroup(groupName);
                groups.put(groupName, group);
            }
            // Example: a definition with getGroup() "north" and getName() "dbmap_cat" becomes
            // groups["north"]'s catalog and leaves servlets. A grouped definition with any other
            // name stays in servlets, but its group is still created.
            if(def.getName().equalsIgnoreCase("DbMAP"))
            {
                group.setServer(def);
                iter.remove();
            }
            else if(def.getName().equalsIgnoreCase("DbMAP_CAT"))
            {
                group.setCatalog(def);
                iter.remove();
            }
            else if(def.getName().equalsIgnoreCase("DbMAPinfo"))
            {
                group.setInfo(def);
                iter.remove();
            }
        }
    }
    
    /**
     * GET is handled like POST, so functions work from plain links; the redirects to the list
     * function arrive as GET requests.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        doPost(request, response);
    }
    
    /**
     * Checks the caller first, then dispatches on the function parameter, ignoring case. Each
     * handler either forwards to an admin JSP or redirects to the list function. A missing or
     * empty function raises ServletException, and an unknown one forwards its name to the messages
     * page.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        if(!isAuthorized(request))
        {
            RequestDispatcher disp = getServletContext().getRequestDispatcher(MESSAGES_PAGE);
            request.setAttribute(ADMIN_MSG_ATTR, "Unauthorized!");
            disp.forward(request, response);
            return;
        }
        String function = request.getParameter("function");
        if((function == null) || "".equals(function))
        {
            throw new ServletException("Parameter \"function\" not supplied!");
        }
        if(function.equalsIgnoreCase("editDbMAPGroup"))
        {
            editGroup(request, response);
        }
        else if(function.equalsIgnoreCase("listDbMAPServlets"))
        {
            listServlets(request, response);
        }
        else if(function.equalsIgnoreCase("removeDbMAPGroup"))
        {
            // This only flags the group under the lock; its elements stay in the DOM and in
            // web.xml until saveAllChanges. A missing or unknown groupID is ignored, and the list
            // is shown anyway.
            synchronized(LOCK)
            {
                String groupID = request.getParameter("groupID");
                ServletGroup group = (groupID == null) ? null : (ServletGroup)groups.get(groupID);
                if(group != null)
                {
                    group.setChanged(true);
                    group.setDeleted(true);
                }
            }
            response.sendRedirect(request.getContextPath() + "/admin/DbMAPManagement?function=listDbMAPServlets");
        }
        else if(function.equalsIgnoreCase("saveDbMAPGroup"))
        {
            saveGroup(request, response);
        }
        else if(function.equalsIgnoreCase("saveAllChanges"))
        {
            saveAllChanges(request, response);
        }
        else
        {
            RequestDispatcher disp = getServletContext().getRequestDispatcher(MESSAGES_PAGE);
            request.setAttribute(ADMIN_MSG_ATTR, "Function \"" + function + "\" is not supported!");
            disp.forward(request, response);
        }
    }
    
    /**
     * Fills a ServiceBean for the edit form. An existing groupID gives operation EDIT, with values
     * copied from the group's init params and URL patterns. Any other id, or none, gives an empty
     * bean with operation NEW. The bean goes to editDbMAPGroup.jsp under the attribute name
     * "service", the same name saveGroup reads.
     */
    private void editGroup(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        String groupID = request.getParameter("groupID");
        ServiceBean bean = new ServiceBean();
        if((groupID != null) && !groupID.equals("") && (groups.get(groupID) != null))
        {
            ServletGroup group = (ServletGroup)groups.get(groupID);
            bean.setServiceID(groupID);
            ServletDef tmp = group.getServer();
            // dbFilled makes the connection settings come from the first role present, taken in
            // the order server, catalog, info.
            boolean dbFilled = false;
            if(tmp != null)
            {
                Map params = tmp.getInitParams();
                fillDbParams(bean, params);
                dbFilled = true;
                // Each optional server param is copied only when the key is present, so absent
                // keys leave the bean's own value.
                InitParam param = (InitParam)params.get("useOracleSpatialSRID");
                if(param != null)
                    bean.setSRID(param.value);
                param = (InitParam)params.get("allowExecute");
                if(param != null)
                    bean.setAllowExecute(param.value);
                param = (InitParam)params.get("allowShapefiles");
                if(param != null)
                    bean.setAllowShapefiles(param.value);
                param = (InitParam)params.get("allowUpdates");
                if(param != null)
                    bean.setAllowUpdates(param.value);
                param = (InitParam)params.get("dwgPath");
                if(param != null)
                    bean.setDwgPath(param.value);
                param = (InitParam)params.get("ecwPath");
                if(param != null)
                    bean.setEcwPath(param.value);
                param = (InitParam)params.get("tiffPath");
                if(param != null)
                    bean.setTiffPath(param.value);
                param = (InitParam)params.get("jpgQuality");
                if(param != null)
                    bean.setJpegQuality(param.value);
                param = (InitParam)params.get("RmiDwgUrl");
                if(param != null)
                    bean.setRmiDwgURL(param.value);
                param = (InitParam)params.get("RmiEcwUrl");
                if(param != null)
                    bean.setRmiEcwURL(param.value);
                param = (InitParam)params.get("RmiTifUrl");
                if(param != null)
                    bean.setRmiTifURL(param.value);
                param = (InitParam)params.get("spatialDatabaseType");
                if(param != null)
                    bean.setSpatialDatabaseType(param.value);
                bean.setServerURL(tmp.getUrlPattern());
            }
            tmp = group.getCatalog();
            if(tmp != null)
            {
                Map params = tmp.getInitParams();
                if(!dbFilled)
                {
                    fillDbParams(bean, params);
                    dbFilled = true;
                }
                bean.setCatalogURL(tmp.getUrlPattern());
                // When the server role is missing or has no URL pattern, the catalog's connection
                // params are applied again on top, so the catalog's non-null values win over
                // anything the server supplied.
                if(bean.getServerURL() == null)
                    fillDbParams(bean, params);
            }
            tmp = group.getInfo();
            if(tmp != null)
            {
                Map params = tmp.getInitParams();
                if(!dbFilled)
                {
                    fillDbParams(bean, params);
                    dbFilled = true;
                }
                bean.setInfoURL(tmp.getUrlPattern());
                // The info role's class value, a JSP path or a servlet class, becomes the bean's
                // info page.
                bean.setInfoPage(tmp.getClazz());
                // The same overlay rule applies here: the info params win only when neither the
                // server nor the catalog set a URL.
                if((bean.getServerURL() == null) && (bean.getCatalogURL() == null))
                    fillDbParams(bean, params);
            }
            bean.setOperation("EDIT");
        }
        else
        {
            bean.setOperation("NEW");
        }
        request.setAttribute("service", bean);
        RequestDispatcher disp = getServletContext().getRequestDispatcher("/admin/editDbMAPGroup.jsp");
        disp.forward(request, response);
    }
    
    /**
     * Copies the five connection params by exact key. Absent keys leave the bean untouched, which
     * lets editGroup lay one role's values over another's. It reads back the keys that
     * addDbInitParams writes.
     */
    private void fillDbParams(ServiceBean bean, Map params)
    {
        InitParam param = (InitParam)params.get("ConnectionDriver");
        if(param != null)
            bean.setConnectionDriver(param.value);
        param = (InitParam)params.get("ConnectionPassword");
        if(param != null)
            bean.setConnectionPassword(param.value);
        param = (InitParam)params.get("ConnectionURL");
        if(param != null)
            bean.setConnectionURL(param.value);
        param = (InitParam)params.get("ConnectionUsername");
        if(param != null)
            bean.setConnectionUsername(param.value);
        param = (InitParam)params.get("dataSource");
        if(param != null)
            bean.setDataSource(param.value);
    }
    
    /**
     * Under the lock, applies every changed or deleted group to the DOM, drops the deleted groups
     * from the map, and then serializes the whole DOM over web.xml, whether or not anything
     * changed. Each role is written by servlet name, so an edited group whose role names match
     * existing servlet elements replaces those elements. The redirect is sent after the lock is
     * released.
     */
    private void saveAllChanges(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        ArrayList toRemove = new ArrayList();
        synchronized(LOCK)
        {
            Iterator iter = groups.keySet().iterator();
            while(iter.hasNext())
            {
                ServletGroup group = (ServletGroup)groups.get(iter.next());
                if(group.isChanged() || group.isDeleted())
                {
                    ServletDef def = group.getServer();
                    if(def != null)
                    {
                        // For a deleted server role, its servlet element and first mapping are
                        // removed. The two extra mappings from getFakePreviewDef(true) and
                        // getFakePreviewDef(false) are then removed, each matched on both servlet
                        // name and URL pattern.
                        if(group.isDeleted())
                        {
                            removeServlet(def);
                            def = group.getFakePreviewDef(true);
                            Node old = findMapping(def, true);
                            if(old != null)
                            {
                                Node parent = old.getParentNode();
                                parent.removeChild(old);
                            }
                            def = group.getFakePreviewDef(false);
                            old = findMapping(def, true);
                            if(old != null)
                            {
                                Node parent = old.getParentNode();
                                parent.removeChild(old);
                            }
                        }
                        else
                        {
                            // For a kept server role, each of the two extra mappings replaces the
                            // mapping with the same name and URL, or is inserted before the
                            // management mapping when none matches.
                            updateServlet(def);
                            def = group.getFakePreviewDef(true);
                            Node old = findMapping(def, true);
                            Node parent;
                            if(old == null)
                            {
                                document.getDocumentElement().insertBefore(def.asMappingNode(document),
                                                                           managementMappingNode);
                            }
                            else
                            {
                                parent = old.getParentNode();
                                parent.replaceChild(def.asMappingNode(document), old);
                            }
                            def = group.getFakePreviewDef(false);
                            old = findMapping(def, true);
                            if(old == null)
                            {
                                document.getDocumentElement().insertBefore(def.asMappingNode(document),
                                                                           managementMappingNode);
                            }
                            else
                            {
                                parent = old.getParentNode();
                                parent.replaceChild(def.asMappingNode(document), old);
                            }
                        }
                    }
                    def = group.getCatalog();
                    if(def != null)
                    {
                        if(group.isDeleted())
                            removeServlet(def);
                        else
                            updateServlet(def);
                    }
                    def = group.getInfo();
                    if(def != null)
                    {
                        if(group.isDeleted())
                            removeServlet(def);
                        else
                            updateServlet(def);
                    }
                    // Deleted names are collected here and removed after the loop, because
                    // groups.remove during the keySet iteration would raise
                    // ConcurrentModificationException. Kept groups are marked unchanged, so the
                    // next save leaves their elements alone.
                    if(group.isDeleted())
                        toRemove.add(group.getName());
                    else
                        group.setChanged(false);
                }
            }
            for(int i=0; i<toRemove.size(); i++)
            {
                groups.remove(toRemove.get(i));
            }
            // getRealPath gives a file system path, so the output overwrites the deployed web.xml
            // in place.
            String file = getServletContext().getRealPath("/WEB-INF/web.xml");
            Source source = new DOMSource(document);
            Result result = new StreamResult(file);
            Transformer xformer = null;
            try
            {
                xformer = TransformerFactory.newInstance().newTransformer();
                xformer.setOutputProperty(OutputKeys.INDENT, "yes");
                xformer.setOutputProperty(OutputKeys.METHOD, "xml");
                // An identity transform of a DOMSource does not write the DOCTYPE by itself, so
                // the public and system ids are copied into output properties to keep the
                // declaration in the rewritten file.
                String doctypeId = (document.getDoctype() == null) ? null : document.getDoctype().getPublicId();
                if(doctypeId != null)
                    xformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctypeId);
                doctypeId = (document.getDoctype() == null) ? null : document.getDoctype().getSystemId();
                if(doctypeId != null)
                    xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctypeId);
                xformer.transform(source, result);
            }
            catch(TransformerConfigurationException ex)
            {
                throw new ServletException(ex);
            }
            catch(TransformerException ex)
            {
                throw new ServletException(ex);
            }
        }
        response.sendRedirect(request.getContextPath() + "/admin/DbMAPManagement?function=listDbMAPServlets");
    }
    
    /**
     * Removes the servlet element with the definition's name and the first servlet-mapping with
     * that name. Either may be absent, in which case that step is skipped. Any further mappings
     * with the same name remain.
     */
    private void removeServlet(ServletDef def)
    {
        Node old = findServlet(def);
        if(old != null)
        {
            Node parent = old.getParentNode();
            parent.removeChild(old);
        }
        old = findMapping(def);
        if(old != null)
        {
            Node parent = old.getParentNode();
            parent.removeChild(old);
        }
    }
    
    /**
     * Writes a definition into the DOM by servlet name. With no matching servlet element, a new
     * servlet and a new mapping are inserted before the management servlet's own nodes, which
     * keeps them in the same sections as those nodes, and the result is true. Otherwise the
     * servlet element and its first mapping are replaced, or a mapping is inserted if none exists,
     * and the result is false.
     */
    private boolean updateServlet(ServletDef def)
    {
        boolean ret = false;
        Node old = findServlet(def);
        Node parent;
        if(old == null)
        {
            document.getDocumentElement().insertBefore(def.asNode(document),
                                                       managementServletNode);
            document.getDocumentElement().insertBefore(def.asMappingNode(document),
                                                       managementMappingNode);
            ret = true;
        }
        else
        {
            parent = old.getParentNode();
            parent.replaceChild(def.asNode(document), old);
            old = findMapping(def);
            if(old == null)
                document.getDocumentElement().insertBefore(def.asMappingNode(document),
                                                           managementMappingNode);
            else
            {
                parent = old.getParentNode();
                parent.replaceChild(def.asMappingNode(document), old);
            }
        }
        return ret;
    }
    
    /**
     * Prints a node tree depth first, one line per node: its name, numeric DOM node type and
     * first-child value, indented two spaces per level. Example: a servlet-name holding text x, at
     * depth one, prints "  servlet-name(1): x". Its text node prints "    #text(3): null", because
     * a text node has no child.
     */
    private void dumpNode(Node node, PrintStream out, String indent)
    {
        out.print(indent);
        out.print(node.getNodeName());
        out.print('(');
        out.print(node.getNodeType());
        out.print(')');
        out.print(": ");
        out.println(getNodeText(node));
        NodeList childs = node.getChildNodes();
        for(int i=0; i<childs.getLength(); i++)
        {
            dumpNode(childs.item(i), out, indent + "  ");
        }
    }
    
    /**
     * Returns the first servlet element among the root's direct children whose servlet-name text
     * equals the definition's name exactly, with no trimming, or null if there is none.
     */
    private Node findServlet(ServletDef def)
    {
        NodeList childs = document.getDocumentElement().getChildNodes();
        for(int i=0; i<childs.getLength(); i++)
        {
            Node ele = childs.item(i);
            if((ele.getNodeType() == Node.ELEMENT_NODE) &&
                    ele.getNodeName().equals("servlet"))
            {
                NodeList tmpChilds = ele.getChildNodes();
                for(int j=0; j<tmpChilds.getLength(); j++)
                {
                    Node tmp = tmpChilds.item(j);
                    if((tmp.getNodeType() == Node.ELEMENT_NODE) &&
                            tmp.getNodeName().equals("servlet-name"))
                    {
                        String name = getNodeText(tmp);
                        if(name.equals(def.getServletName()))
                            return ele;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Name-only lookup: returns the first servlet-mapping for the definition's servlet name.
     */
    private Node findMapping(ServletDef def)
    {
        return findMapping(def, false);
    }
    
    /**
     * With testUrl set, a mapping matches only when the first url-pattern after a matching
     * servlet-name equals the definition's URL pattern. probable carries the name match forward
     * and is cleared after one url-pattern is compared. Example: mapping S with /a against
     * definition S with /b sets probable, finds /a differs, clears it, and moves on, giving null
     * if no later mapping matches.
     */
    private Node findMapping(ServletDef def, boolean testUrl)
    {
        NodeList childs = document.getDocumentElement().getChildNodes();
        for(int i=0; i<childs.getLength(); i++)
        {
            Node ele = childs.item(i);
            if(ele.getNodeType() == Node.ELEMENT_NODE)
            {
                boolean probable = false;
                if(ele.getNodeName().equals("servlet-mapping"))
                {
                    NodeList tmpChilds = ele.getChildNodes();
                    for(int j=0; j<tmpChilds.getLength(); j++)
                    {
                        Node tmp = tmpChilds.item(j);
                        if(tmp.getNodeType() == Node.ELEMENT_NODE)
                        {
                            if(tmp.getNodeName().equals("servlet-name"))
                            {
                                probable = false;
                                String name = getNodeText(tmp);
                                if(name.equals(def.getServletName()))
                                {
                                    if(!testUrl)
                                        return ele;
                                    else
                                        probable = true;
                                }
                            }
                            else if(probable && tmp.getNodeName().equals("url-pattern"))
                            {
                                String urlPattern = getNodeText(tmp);
                                if(urlPattern.equals(def.getUrlPattern()))
                                    return ele;
                                probable = false;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Validates in two passes. Checks that need no shared state run first: the service ID must be
     * present and free of spaces, and a database type must be set. Failures send the form back
     * with HTML messages. The rest runs under the lock: password confirmation, then existence
     * checks for each operation. NEW adds a group and reserves its URLs, EDIT replaces the group
     * object and DELETE flags it. Nothing reaches web.xml until saveAllChanges.
     */
    private void saveGroup(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        ServiceBean bean = (ServiceBean)request.getAttribute("service");
        StringBuffer err = new StringBuffer();
        if(bean.getServiceID() == null)
        {
            err.append("Invalid service ID specified!<br>");
        }
        else if(bean.getServiceID().indexOf(' ')!=-1)
        {
            err.append("The service ID cannot contain spaces!<br>");
        }
        if(bean.getSpatialDatabaseType()==null)
        {
            err.append("Invalid database type!<br>");
        }
        if(err.length() > 0)
        {
            RequestDispatcher disp = getServletContext().getRequestDispatcher("/admin/editDbMAPGroup.jsp");
            request.setAttribute(ADMIN_MSG_ATTR, err.toString());
            disp.forward(request, response);
            return;
        }
        String op = bean.getOperation();
        ServletGroup group = null;
        synchronized(LOCK)
        {
            group = (ServletGroup)groups.get(bean.getServiceID());
            // A mismatch is only added to err here; each operation branch below forwards the
            // collected errors together.
            if(!bean.getConnectionPassword().equals(bean.getConnectionPassword2()))
            {
                err.append("Connection password doesn't match password confirmation<br>");
            }
            if(op.equals("NEW"))
            {
                if(group != null)
                {
                    err.append("Group ").append(bean.getServiceID()).append(" already exists!<br>");
                }
                // Example: server URL /north becomes /north/DbMAPservlet, and that full URL is
                // then looked up in urlPatterns.
                String url = bean.getServerURL();
                if(url != null)
                {
                    if(!url.endsWith("/DbMAPservlet")) // not added already, on a form shown again
                        bean.setServerURL(bean.getServerURL() + "/DbMAPservlet");
                    if(urlPatterns.get(bean.getServerURL()) != null)
                        err.append("URL ").append(bean.getServerURL()).append(" already mapped to another servlet!<br>");
                }
                url = bean.getCatalogURL();
                if(url != null)
                {
                    if(!url.endsWith("/DbMAPservletCAT"))
                        bean.setCatalogURL(bean.getCatalogURL() + "/DbMAPservletCAT");
                    if(urlPatterns.get(bean.getCatalogURL()) != null)
                        err.append("URL ").append(bean.getCatalogURL()).append(" already mapped to another servlet!<br>");
                }
                url = bean.getInfoURL();
                if(url != null)
                {
                    if(!url.endsWith("/DbMAPinfo"))
                        bean.setInfoURL(bean.getInfoURL() + "/DbMAPinfo");
                    if(urlPatterns.get(bean.getInfoURL()) != null)
                        err.append("URL ").append(bean.getInfoURL()).append(" already mapped to another servlet!<br>");
                }
                if(err.length() > 0)
                {
                    RequestDispatcher disp = getServletContext().getRequestDispatcher("/admin/editDbMAPGroup.jsp");
                    request.setAttribute(ADMIN_MSG_ATTR, err.toString());
                    disp.forward(request, response);
                    return;
                }
                // createGroup returns null when no URL was entered at all. Then nothing is
                // registered, and the request still ends in the redirect.
                group = createGroup(bean);
                if(group != null)
                {
                    groups.put(bean.getServiceID(), group);
                    // the new URLs are taken, for the next groups created before a restart
                    urlPatterns.put(bean.getServerURL(), new Object());
                    urlPatterns.put(bean.getCatalogURL(), new Object());
                    urlPatterns.put(bean.getInfoURL(), new Object());
                }
            }
            else if(op.equals("EDIT"))
            {
                if(group == null)
                {
                    err.append("Group ").append(bean.getServiceID()).append(" does not exists!<br>");
                }
                if(err.length() > 0)
                {
                    RequestDispatcher disp = getServletContext().getRequestDispatcher("/admin/editDbMAPGroup.jsp");
                    request.setAttribute(ADMIN_MSG_ATTR, err.toString());
                    disp.forward(request, response);
                    return;
                }
                // The replacement is built only from the form and takes the old group's place in
                // the map. saveAllChanges then matches its roles to existing elements by servlet
                // name, which createGroup derives from the service ID.
                ServletGroup newGroup = createGroup(bean);
                if(newGroup != null)
                    groups.put(newGroup.getName(), newGroup);
            }
            else if(op.equals("DELETE"))
            {
                if(group == null)
                {
                    err.append("Group ").append(bean.getServiceID()).append(" does not exists!<br>");
                }
                if(err.length() > 0)
                {
                    RequestDispatcher disp = getServletContext().getRequestDispatcher("/admin/editDbMAPGroup.jsp");
                    request.setAttribute(ADMIN_MSG_ATTR, err.toString());
                    disp.forward(request, response);
                    return;
                }
                // Sets the same flags as the removeDbMAPGroup function.
                group.setChanged(true);
                group.setDeleted(true);
            }
        }
        response.sendRedirect(request.getContextPath() + "/admin/DbMAPManagement?function=listDbMAPServlets");
    }
    
    /**
     * Builds a new group from the form, with one ServletDef for each role whose URL is set.
     * Servlet names are the service ID in brackets plus the role name. For example, ID north gives
     * [north]DbMAP, [north]DbMAP_CAT and [north]DbMAPinfo. The group is marked changed so
     * saveAllChanges writes it; when no role is set, null is returned instead.
     */
    private ServletGroup createGroup(ServiceBean bean)
    {
        ServletGroup group = new ServletGroup(bean.getServiceID());
        boolean added = false;
        if(bean.getServerURL() != null)
        {
            ServletDef def = new ServletDef();
            def.setClazz("DbMAP.sitservlet");
            def.setDescription("DbMAP Runtime servlet");
            def.setIsJsp(false);
            def.setServletName("[" + bean.getServiceID() + "]DbMAP");
            def.setUrlPattern(bean.getServerURL());
            addDbInitParams(def, bean);
            // These server params are added even when the bean's value is null; only the SRID is
            // left out when empty.
            InitParam param = new InitParam();
            param.name = "spatialDatabaseType";
            param.value = bean.getSpatialDatabaseType();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "allowShapefiles";
            param.value = bean.getAllowShapefiles();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "allowExecute";
            param.value = bean.getAllowExecute();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "allowUpdates";
            param.value = bean.getAllowUpdates();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "jpgQuality";
            param.value = bean.getJpegQuality();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "ecwPath";
            param.value = bean.getEcwPath();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "tiffPath";
            param.value = bean.getTiffPath();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "dwgPath";
            param.value = bean.getDwgPath();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "RmiEcwUrl";
            param.value = bean.getRmiEcwURL();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "RmiDwgUrl";
            param.value = bean.getRmiDwgURL();
            def.addInitParam(param);
            param = new InitParam();
            param.name = "RmiTifUrl";
            param.value = bean.getRmiTifURL();
            def.addInitParam(param);
            if((bean.getSRID() != null) && !bean.getSRID().equalsIgnoreCase(""))
            {
                param = new InitParam();
                param.name = "useOracleSpatialSRID";
                param.value = bean.getSRID();
                def.addInitParam(param);
            }
            group.setServer(def);
            added = true;
        }
        if(bean.getCatalogURL() != null)
        {
            ServletDef def = new ServletDef();
            def.setClazz("database_reporter.database_reporter_servlet");
            def.setDescription("DbMAP Database Catalog");
            def.setIsJsp(false);
            def.setServletName("[" + bean.getServiceID() + "]DbMAP_CAT");
            def.setUrlPattern(bean.getCatalogURL());
            addDbInitParams(def, bean);
            group.setCatalog(def);
            added = true;
        }
        if(bean.getInfoURL() != null)
        {
            ServletDef def = new ServletDef();
            // Without an info page the default /DbMAPinfo.jsp is used. The definition counts as a
            // JSP when its path ends in .jsp in any case, and otherwise as a servlet class.
            if((bean.getInfoPage() != null) && !"".equals(bean.getInfoPage()))
                def.setClazz(bean.getInfoPage());
            else
                def.setClazz("/DbMAPinfo.jsp");
            def.setDescription("DbMAP Info page");
            def.setIsJsp(def.getClazz().toLowerCase().endsWith(".jsp"));
            def.setServletName("[" + bean.getServiceID() + "]DbMAPinfo");
            def.setUrlPattern(bean.getInfoURL());
            addDbInitParams(def, bean);
            group.setInfo(def);
            added = true;
        }
        group.setChanged(true);
        return added ? group : null;
    }
    
    /**
     * A non-empty data source is written on its own; otherwise the four direct connection params
     * are written, even when their values are null. fillDbParams reads the same keys back.
     */
    private void addDbInitParams(ServletDef def, ServiceBean bean)
    {
        if((bean.getDataSource() != null) && !bean.getDataSource().equals(""))
        {
            InitParam param = new InitParam();
            param.name = "dataSource";
            param.value = bean.getDataSource();
            param.description = "DataSource for DB access";
            def.addInitParam(param);
        }
        else
        {
            InitParam param = new InitParam();
            param.name = "ConnectionURL";
            param.value = bean.getConnectionURL();
            param.description = "Database connection URL";
            def.addInitParam(param);
            param = new InitParam();
            param.name = "ConnectionDriver";
            param.value = bean.getConnectionDriver();
            param.description = "Database connection Driver";
            def.addInitParam(param);
            param = new InitParam();
            param.name = "ConnectionUsername";
            param.value = bean.getConnectionUsername();
            param.description = "Database connection user name";
            def.addInitParam(param);
            param = new InitParam();
            param.name = "ConnectionPassword";
            param.value = bean.getConnectionPassword();
            param.description = "Database connection password";
            def.addInitParam(param);
        }
    }
    
    /**
     * Passes the servlets and groups maps themselves to servletList.jsp as request attributes. The
     * lock covers only setting them, and the forward runs after it is released.
     */
    private void listServlets(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        RequestDispatcher disp = null;
        synchronized(LOCK)
        {
            request.setAttribute("servlets", servlets);
            request.setAttribute("groups", groups);
            disp = getServletContext().getRequestDispatcher("/admin/servletList.jsp");
        }
        disp.forward(request, response);
    }
    
    /**
     * Admits a caller only from this machine: a loopback address, an address of any local network
     * interface, or an address that the local host name resolves to.
     */
    private boolean isAuthorized(HttpServletRequest request)
        throws UnknownHostException
    {
        String addr = request.getRemoteAddr();
        // getRemoteAddr returns an IP literal, so getByName parses it without a name lookup.
        InetAddress addrToCheck = InetAddress.getByName(addr);
        if(addrToCheck.isLoopbackAddress())
            return true;
        try
        {
            // A SocketException while listing interfaces is ignored, and the check falls through
            // to the host name lookup below.
            Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
            while((ifaces != null) && ifaces.hasMoreElements())
            {
                Enumeration local = ((NetworkInterface)ifaces.nextElement()).getInetAddresses();
                while(local.hasMoreElements())
                {
                    if(addrToCheck.equals(local.nextElement()))
                        return true;
                }
            }
        }
        catch(SocketException ex)
        {
        }
        // Compares the addresses as text against the remote address string. An
        // UnknownHostException here propagates as the IOException that doPost declares.
        InetAddress[] local = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        for(int i=0; i<local.length; i++)
        {
            if(local[i].getHostAddress().equals(addr))
                return true;
        }
        return false;
    }
    
    /**
     * Returns the value of the node's first child. For <servlet-name>x</servlet-name> that is "x";
     * it is null for an empty element or when the first child is itself an element. Whitespace is
     * kept, so names compared with equals must match web.xml exactly.
     */
    private String getNodeText(Node node)
    {
        Node tmp = node.getFirstChild();
        if(tmp == null)
            return null;
        else
            return tmp.getNodeValue();
    }
}
