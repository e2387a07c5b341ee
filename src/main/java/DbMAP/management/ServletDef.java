package DbMAP.management;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Bean to store Servlet definitions
 */
public class ServletDef implements Comparable {
	// Conf
	private String icon, servletName, displayName, description, clazz,
	loadOnStartup, runAs, securityRoleRef;
	/**
	 * Keyed by InitParam.name.
	 */
	private Map initParams = new HashMap();
	private boolean isJsp;
	private String urlPattern;

	public String getGroup() {
		return getGroup(this.servletName);
	}

	/**
	 * The group is the text between a leading '[' and the first ']'. For example, "[abc]server"
	 * gives "abc". A name without that prefix, or without a ']', gives "". The name must not be
	 * empty, or charAt(0) throws.
	 */
	public static String getGroup(String servletName) {
		if(servletName.charAt(0) != '[')
			return ""; else {
				final int pos = servletName.indexOf(']');
				if(pos==-1)
					return ""; else
						return servletName.substring(1, pos);
			}
	}

	/**
	 * Children are appended in the order the web-app DTD fixes for a servlet element, so keep that
	 * order when adding fields. securityRoleRef and urlPattern are not written here.
	 */
	public Node asNode(Document doc) {
		Element ele = doc.createElement("servlet");
		Element childE;
		Node childN;
		if (icon != null) {
			childE = doc.createElement("icon");
			childN = doc.createTextNode(icon);
			childE.appendChild(childN);
			ele.appendChild(childE);
		}
		{
			childE = doc.createElement("servlet-name");
			childN = doc.createTextNode(servletName);
			childE.appendChild(childN);
			ele.appendChild(childE);
		}
		if (displayName != null) {
			childE = doc.createElement("display-name");
			childN = doc.createTextNode(displayName);
			childE.appendChild(childN);
			ele.appendChild(childE);
		}
		if (description != null) {
			childE = doc.createElement("description");
			childN = doc.createTextNode(description);
			childE.appendChild(childN);
			ele.appendChild(childE);
		}
		{
			// For a JSP entry, clazz is written as jsp-file instead of servlet-class.
			if (isJsp)
				childE = doc.createElement("jsp-file"); else
					childE = doc.createElement("servlet-class");
			childN = doc.createTextNode(clazz);
			childE.appendChild(childN);
			ele.appendChild(childE);
		}
		// Init-params come out in HashMap iteration order, so their order in the output is not
		// stable between runs.
		Iterator iter = initParams.keySet().iterator();
		while(iter.hasNext()) {
			InitParam param = (InitParam)initParams.get(iter.next());
			// Params with a null value are left out entirely. Their names still stay in the map.
			if(param.value==null)
				continue;
			childE = doc.createElement("init-param");
			Element paramE = doc.createElement("param-name");
			Node paramN = doc.createTextNode(param.name);
			paramE.appendChild(paramN);
			childE.appendChild(paramE);
			paramE = doc.createElement("param-value");
			paramN = doc.createTextNode(param.value);
			paramE.appendChild(paramN);
			childE.appendChild(paramE);
			ele.appendChild(childE);
		}
		if (loadOnStartup != null) {
			childE = doc.createElement("load-on-startup");
			childN = doc.createTextNode(loadOnStartup);
			childE.appendChild(childN);
			ele.appendChild(childE);
		}
		if (runAs != null) {
			childE = doc.createElement("run-as");
			childN = doc.createTextNode(runAs);
			childE.appendChild(childN);
			ele.appendChild(childE);
		}

		return ele;
	}

	/**
	 * servlet-name must match the one written by asNode, or the container cannot tie this URL
	 * pattern to the servlet.
	 */
	public Node asMappingNode(Document doc) {
		Element ele = doc.createElement("servlet-mapping");
		{
			Element childE = doc.createElement("servlet-name");
			Node childN = doc.createTextNode(servletName);
			childE.appendChild(childN);
			ele.appendChild(childE);
		}
		{
			Element childE = doc.createElement("url-pattern");
			Node childN = doc.createTextNode(urlPattern);
			childE.appendChild(childN);
			ele.appendChild(childE);
		}
		return ele;
	}

	/**
	 * Short name (without group at beginning)
	 */
	public String getName() {
		// This is the counterpart of getGroup. For example, "[abc]server" gives "server". A name
		// with no leading '[' or no ']' comes back whole.
		if(servletName.charAt(0) != '[')
			return servletName; else {
				final int pos = servletName.indexOf(']');
				if(pos==-1)
					return servletName; else
						return servletName.substring(pos+1);
			}
	}

	public void addInitParam(InitParam param) {
		// A param whose name is already present replaces the earlier one. A null name is kept
		// under the null key.
		initParams.put(param.name, param);
	}

	/**
	 * @return the clazz
	 */
	public String getClazz() {
		return clazz;
	}

	/**
	 * @param clazz the clazz to set
	 */
	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @return the initParams
	 */
	public Map getInitParams() {
		return initParams;
	}

	/**
	 * @param initParams the initParams to set
	 */
	public void setInitParams(Map initParams) {
		// The given map is stored as is, so later addInitParam calls write into it.
		this.initParams = initParams;
	}

	/**
	 * @return the isJsp
	 */
	public boolean isIsJsp() {
		return isJsp;
	}

	/**
	 * @return the loadOnStartup
	 */
	public String getLoadOnStartup() {
		return loadOnStartup;
	}

	/**
	 * @return the runAs
	 */
	public String getRunAs() {
		return runAs;
	}

	/**
	 * @return the securityRoleRef
	 */
	public String getSecurityRoleRef() {
		return securityRoleRef;
	}

	/**
	 * @return the servletName
	 */
	public String getServletName() {
		return servletName;
	}

	/**
	 * @param servletName the servletName to set
	 */
	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	/**
	 * @param securityRoleRef the securityRoleRef to set
	 */
	public void setSecurityRoleRef(String securityRoleRef) {
		this.securityRoleRef = securityRoleRef;
	}

	/**
	 * @param runAs the runAs to set
	 */
	public void setRunAs(String runAs) {
		this.runAs = runAs;
	}

	/**
	 * @param loadOnStartup the loadOnStartup to set
	 */
	public void setLoadOnStartup(String loadOnStartup) {
		this.loadOnStartup = loadOnStartup;
	}

	/**
	 * @param isJsp the isJsp to set
	 */
	public void setIsJsp(boolean isJsp) {
		this.isJsp = isJsp;
	}

	/**
	 * @param urlPattern the urlPattern to set
	 */
	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	/**
	 * @return the urlPattern
	 */
	public String getUrlPattern() {
		return urlPattern;
	}

	/**
	 * Compare by Servlet Name
	 */
	public int compareTo(Object obj) {
		// An object of another type compares as 0. Otherwise ordering is by the full name, so
		// names sharing a "[group]" prefix sort next to each other.
		if(!(obj instanceof ServletDef))
			return 0;
		return
		this.servletName.compareTo(((ServletDef)obj).servletName);
	}
}
