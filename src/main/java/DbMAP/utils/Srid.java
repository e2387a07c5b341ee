package DbMAP.utils;

public class Srid {
	String sridToken=null;
	/**
	 * Create a srid. A null or empty value gives the token NULL, "*" takes the srid
	 * from the shape field, any other value is used as the token as given.
	 * @param sridToUse A srid token, "*" or an empty value
	 */
	public Srid(String sridToUse){
		if(sridToUse == null || sridToUse.equals(""))sridToken="NULL";
		else{
			if(sridToUse.equals("*"))
				sridToken = null;
			else
				sridToken=sridToUse;
		}
	}
	/**
	 * Get the sridToken for update sql statements
	 * @return The srid token, or "NULL" if the srid is taken from the shape field
	 */
	public String getSridTokenForUpdate(){
		String retVal;
		if(sridToken != null){
			retVal=sridToken;
		}else retVal = "NULL";
		return retVal;
	}

	/**
	 * Get the Srid token for the where conditions
	 * @param Shapefield The shape field. Used to get the srid, if it is taken from the shape field
	 * @return The srid token, or "(Shapefield).SDO_SRID" if the srid is taken from the shape field
	 */
	public String getSridToken(String Shapefield){
		String retVal;
		if(sridToken != null){
			retVal=sridToken;
		}else retVal = "("+Shapefield+").SDO_SRID";
		return retVal;
	}
}
