/*
 * Holds one servlet init-param; equality and hash code depend only on the name, so value and
 * description are ignored.
 */
package DbMAP.management;

/**
 * Bean to store init-params for a Servlet
 * 
 */
public class InitParam {
	public String name, value, description;

	public boolean equals(Object obj) {
		if(!(obj instanceof InitParam))
			return false;
		final String other = ((InitParam)obj).name;
		// Two params whose names are both null count as equal.
		return (name==null ? other==null : name.equals(other));
	}

	public int hashCode() {
		return (name==null ? 0 : name.hashCode());
	}
}
