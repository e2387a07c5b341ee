package DbMAP.management.beans;

/**
 *Bean for General Service data and database
 * 
 */
public class ServiceBean {
	/**
	 * Every value is held as a String, including numeric ones such as jpegQuality and SRID. Only
	 * jpegQuality ("0.5"), the three paths (""), both passwords ("") and the three allow flags
	 * ("N") have defaults. All other fields stay null until their setter runs.
	 */
	private String serviceID, serverURL, catalogURL, infoURL,
	jpegQuality="0.5",	ecwPath = "",
	tiffPath="",dwgPath="",
	 rmiEcwURL, rmiTifURL, rmiDwgURL,
	allowShapefiles = "N", allowUpdates ="N", allowExecute="N",
	dataSource, connectionDriver, connectionURL, connectionUsername,
	connectionPassword = "", 
	connectionPassword2 ="",
	spatialDatabaseType,
	SRID, operation, infoPage;

	/**
	 * @return the allowExecute
	 */
	public String getAllowExecute() {
		// This stays "N" until set, as do allowShapefiles and allowUpdates.
		return allowExecute;
	}

	/**
	 * @return the allowShapefiles
	 */
	public String getAllowShapefiles() {
		return allowShapefiles;
	}

	/**
	 * @return the allowUpdates
	 */
	public String getAllowUpdates() {
		return allowUpdates;
	}

	/**
	 * @return the connectionDriver
	 */
	public String getConnectionDriver() {
		return connectionDriver;
	}

	/**
	 * @return the connectionURL
	 */
	public String getConnectionURL() {
		return connectionURL;
	}

	/**
	 * @return the connectionPassword
	 */
	public String getConnectionPassword() {
		// This is empty rather than null by default, the same as connectionPassword2.
		return connectionPassword;
	}

	/**
	 * @return the connectionUsername
	 */
	public String getConnectionUsername() {
		return connectionUsername;
	}

	/**
	 * @return the dataSource
	 */
	public String getDataSource() {
		return dataSource;
	}

	/**
	 * @return the dwgPath
	 */
	public String getDwgPath() {
		// Like ecwPath and tiffPath, this is "" by default, so it is never null unless null is
		// set.
		return dwgPath;
	}

	/**
	 * @return the ecwPath
	 */
	public String getEcwPath() {
		return ecwPath;
	}

	/**
	 * @return the infoURL
	 */
	public String getInfoURL() {
		return infoURL;
	}

	/**
	 * @return the jpegQuality
	 */
	public String getJpegQuality() {
		return jpegQuality;
	}

	/**
	 * @return the rmiDwgURL
	 */
	public String getRmiDwgURL() {
		// Unlike the three paths, the rmi URLs have no default and start null.
		return rmiDwgURL;
	}

	/**
	 * @return the rmiEcwURL
	 */
	public String getRmiEcwURL() {
		return rmiEcwURL;
	}

	/**
	 * @return the rmiTifURL
	 */
	public String getRmiTifURL() {
		return rmiTifURL;
	}

	/**
	 * @return the serverURL
	 */
	public String getServerURL() {
		return serverURL;
	}

	/**
	 * @return the serviceID
	 */
	public String getServiceID() {
		return serviceID;
	}

	/**
	 * @return the spatialDatabaseType
	 */
	public String getSpatialDatabaseType() {
		return spatialDatabaseType;
	}

	/**
	 * @return the tiffPath
	 */
	public String getTiffPath() {
		return tiffPath;
	}

	/**
	 * @param tiffPath the tiffPath to set
	 */
	public void setTiffPath(String tiffPath) {
		this.tiffPath = tiffPath;
	}

	/**
	 * @param spatialDatabaseType the spatialDatabaseType to set
	 */
	public void setSpatialDatabaseType(String spatialDatabaseType) {
		this.spatialDatabaseType = spatialDatabaseType;
	}

	/**
	 * @param serviceID the serviceID to set
	 */
	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	/**
	 * @param serverURL the serverURL to set
	 */
	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	/**
	 * @param rmiTifURL the rmiTifURL to set
	 */
	public void setRmiTifURL(String rmiTifURL) {
		this.rmiTifURL = rmiTifURL;
	}

	/**
	 * @param rmiEcwURL the rmiEcwURL to set
	 */
	public void setRmiEcwURL(String rmiEcwURL) {
		this.rmiEcwURL = rmiEcwURL;
	}

	/**
	 * @param rmiDwgURL the rmiDwgURL to set
	 */
	public void setRmiDwgURL(String rmiDwgURL) {
		this.rmiDwgURL = rmiDwgURL;
	}

	/**
	 * @param jpegQuality the jpegQuality to set
	 */
	public void setJpegQuality(String jpegQuality) {
		// The value is stored without any parsing or range check. Passing null replaces the "0.5"
		// default.
		this.jpegQuality = jpegQuality;
	}

	/**
	 * @param infoURL the infoURL to set
	 */
	public void setInfoURL(String infoURL) {
		this.infoURL = infoURL;
	}

	/**
	 * @param ecwPath the ecwPath to set
	 */
	public void setEcwPath(String ecwPath) {
		this.ecwPath = ecwPath;
	}

	/**
	 * @param dwgPath the dwgPath to set
	 */
	public void setDwgPath(String dwgPath) {
		this.dwgPath = dwgPath;
	}

	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @param connectionUsername the connectionUsername to set
	 */
	public void setConnectionUsername(String connectionUsername) {
		this.connectionUsername = connectionUsername;
	}

	/**
	 * @param connectionURL the connectionURL to set
	 */
	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	/**
	 * @param connectionPassword the connectionPassword to set
	 */
	public void setConnectionPassword(String connectionPassword) {
		this.connectionPassword = connectionPassword;
	}

	/**
	 * @param connectionDriver the connectionDriver to set
	 */
	public void setConnectionDriver(String connectionDriver) {
		this.connectionDriver = connectionDriver;
	}

	/**
	 * @param catalogURL the catalogURL to set
	 */
	public void setCatalogURL(String catalogURL) {
		this.catalogURL = catalogURL;
	}

	/**
	 * @param allowUpdates the allowUpdates to set
	 */
	public void setAllowUpdates(String allowUpdates) {
		this.allowUpdates = allowUpdates;
	}

	/**
	 * @param allowShapefiles the allowShapefiles to set
	 */
	public void setAllowShapefiles(String allowShapefiles) {
		this.allowShapefiles = allowShapefiles;
	}

	/**
	 * @param allowExecute the allowExecute to set
	 */
	public void setAllowExecute(String allowExecute) {
		this.allowExecute = allowExecute;
	}

	/**
	 * @return the catalogURL
	 */
	public String getCatalogURL() {
		return catalogURL;
	}

	/**
	 * @return the sRID
	 */
	public String getSRID() {
		return SRID;
	}

	/**
	 * @param srid the sRID to set
	 */
	public void setSRID(String srid) {
		SRID = srid;
	}

	/**
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * @return the connectionPassword2
	 */
	public String getConnectionPassword2() {
		// This is kept separately from connectionPassword, and nothing here compares the two.
		return connectionPassword2;
	}

	/**
	 * @param connectionPassword2 the connectionPassword2 to set
	 */
	public void setConnectionPassword2(String connectionPassword2) {
		this.connectionPassword2 = connectionPassword2;
	}

	/**
	 * @return the infoPage
	 */
	public String getInfoPage() {
		return infoPage;
	}

	/**
	 * @param infoPage the infoPage to set
	 */
	public void setInfoPage(String infoPage) {
		this.infoPage = infoPage;
	}
}
