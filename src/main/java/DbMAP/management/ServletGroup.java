package DbMAP.management;

/**
 * Bean to store a group of Servlet configurations
 * 
 */
public class ServletGroup {
	private String name;
	/**
	 * These are the three servlet definitions that make up one group.
	 */
	private ServletDef server, catalog, info;
	private boolean changed, deleted;

	/**
	 * Default constructor
	 */
	public ServletGroup() {
		this.changed = false;
	}

	public ServletGroup(String name) {
		super();
		this.name = name;
		this.changed = false;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the catalog.
	 */
	public ServletDef getCatalog() {
		return catalog;
	}

	/**
	 * @return Returns the info.
	 */
	public ServletDef getInfo() {
		return info;
	}

	/**
	 * @return Returns the server.
	 */
	public ServletDef getServer() {
		return server;
	}

	/**
	 * @return Returns a Servlet definition for a mock-up or debug Project Service
	 */
	public ServletDef getFakePreviewDef(boolean isGet) {
		// This keeps the server's URL pattern up to its last '/' and appends the JSP name. For
		// example, "/a/server" with isGet gives "/a/DbMAPgetPrj.jsp". A pattern with no '/' gives
		// "/DbMAPgetPrj.jsp". The server and its URL pattern must be set.
		String url = getServer().getUrlPattern();
		int pos = url.lastIndexOf('/');
		if(pos==-1)
			url = ""; else
				url = url.substring(0, pos);
		url += (isGet?"/DbMAPgetPrj.jsp":"/DbMAPsetPrj.jsp");
		ServletDef def = new ServletDef();
		def.setServletName(isGet?"DbMAPgetPrj":"DbMAPsetPrj");
		def.setUrlPattern(url);
		// The result is a JSP entry, so its clazz stays null.
		def.setIsJsp(true);
		return def;
	}

	/**
	 * @param catalog The catalog to set.
	 */
	public void setCatalog(ServletDef catalog) {
		this.catalog = catalog;
	}

	/**
	 * @param info The info to set.
	 */
	public void setInfo(ServletDef info) {
		this.info = info;
	}

	/**
	 * @param server The server to set.
	 */
	public void setServer(ServletDef server) {
		this.server = server;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * @param changed the changed to set
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * @return the deleted
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * @param deleted the deleted to set
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
