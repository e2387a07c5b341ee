package DbMAP.utils.spatial;

import DbMAP.utils.MemShape;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * One implementation per database. setMemShape must come first, because getCurrentShapeLiteral,
 * numOfParametersRequired and setCurrentShapeValue all read the stored shape. The literal's '?'
 * count must equal numOfParametersRequired.
 */
public interface SpatialDatabaseInterface {

	/**
	 * Metodo per la creazione della parte di "where" richiesta per la selezione sui dati spaziali
	 * @param shapeFieldName - campo geometry da porre nelle condizioni
	 * @param x1 - parte sinistra dell'MBR come criterio di ricerca
	 * @param y1 - parte inferiore del MBR
	 * @param x2 - parte destra del MBR
	 * @param y2 - parte superiore del MBR
	 * @return stringa da usarsi nelal clausola di where 
	 */
    public String buildWhereCondition( String shapeFieldName, double x1, double y1, double x2, double y2 ) throws Exception;

    /**
     * Costruisce la parte di "where" per la distanza dal punto indicato
     * @param shapeFieldName - campo geometry da porre nelle condizioni
     * @param x1 - coordinata X del punto centrale per la distanza
     * @param y1 - coordinata Y del punto centrale per la distanza
     * @param distance - distanza massima per selezionare lo Shape
     */
    public String buildWhereCondition (String shapeFieldName , double x1, double y1, double distance) throws Exception;
    
    /**
     * This method reads a MemShape representation of a shape and keeps it for later 
     * use from a call of setCurrentShapeValue method.
     * @param aShape The MemShape representation of new shape
     */
    public void setMemShape ( MemShape aShape ) throws Exception; 
    
    /**
     * This method in meant to return back the number of parameters the shape is 
     * capable of bind.
     * 
     * @return The numbers of parameter required.
     */
    public int numOfParametersRequired() throws Exception;
    
    /**
     * This method return a String which can be used as a literal for defining a the 
     * current MemShape inside an SQL statement before a call to setCurrentShapeValue.
     */
    public String getCurrentShapeLiteral() throws Exception;
    
    /**
     * This method set the already loaded memshape to the prepared statement. The call
     * to this method will be made just before the execution of the query.
     * @param pstmt The prepared statement already prepared for the query
     * @param parameterIndex The index of the paramter where we have to use this shape
     */
    public void setCurrentShapeValue ( PreparedStatement pstmt, int parameterIndex) throws Exception;
    
    /**
     * Restituisce il MBR di uno shape di una determinata colonna... 
     * L'MBR e' un array di 4 double:
     *   xMin, yMin, xMax, yMax
     */
    public double[] getRecordMBR(ResultSet rset, String columnName) throws Exception;
    
    /** Restituisce il MBR di uno shape di una determinata colonna... 
     * L'MBR e' un array di 4 double:
     *   xMin, yMin, xMax, yMax
     */
    public double[] getRecordMBR(ResultSet rset, int columnIndex) throws Exception;
    
    /**
     * Restituisce la rappresantazione memshape di un determinato campo di un record
     */
    public MemShape getRecordMemShape (ResultSet rset, String columnName) throws Exception;

    /**
     * Restituisce la rappresantazione memshape di un determinato campo di un record
     */
    public MemShape getRecordMemShape (ResultSet rset, int columnIndex) throws Exception;
    
    /**
     * Scrive la clausola GEOMETRY per le select
     */
    public String getGeometryExprForSelect(String columnName) throws Exception;

    /**
     * Scrive la clausola GEOMETRY per le select per la funzione di aggregazione MBR
     */
    public String getGeometryExprForSelectMBR(String columnName) throws Exception;

    
    /**
     * Called on a statement before it runs. The Oracle classes do nothing here and PostGisDatabase
     * sets the fetch size.
     */
    public void initStatement(Statement stmt) throws Exception;

}
