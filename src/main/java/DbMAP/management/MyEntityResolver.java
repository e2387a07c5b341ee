package DbMAP.management;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Entity Resolver class to parse Tomcat's web.xml file and get the servlet definitions.
 * 
 */
public class MyEntityResolver implements org.xml.sax.EntityResolver {
	private String dtdPath;

	public MyEntityResolver(String dtdPath) {
		this.dtdPath = dtdPath;
	}

	/**
	 * Inherit from EntityResolver
	 */
	public org.xml.sax.InputSource resolveEntity(String publicId,
			String systemId) throws java.io.IOException, org.xml.sax.SAXException {
		org.xml.sax.InputSource ret = null;
		// Only the web-app 2.3 DTD system id is read from the local file. Any other id, or a null
		// dtdPath, returns null and leaves resolution to the parser.
		if ("http://java.sun.com/dtd/web-app_2_3.dtd".equals(systemId)
				&& this.dtdPath != null) {
			InputStream is = new FileInputStream(this.dtdPath);
			ret = new org.xml.sax.InputSource(is);
		}
		return ret;
	}
}
