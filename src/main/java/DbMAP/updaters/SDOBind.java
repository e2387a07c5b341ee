package DbMAP.updaters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * A class to hold Oracle Spatial geometry
 */
public class SDOBind {

    private ARRAY oracleArray;
    private String stringToUse;

    /**
     * Class constructor for SDO_BIND object. The constructor takes a string representation of
     * a geometry and a Connection. If the string holds no ordinate array
     * no further action is taken, otherwise this code makes the pre-processing work
     * to allow a correct arrangement of the data expected by most Oracle
     * databases as follows:
     * 1) The string representation is scanned to find the string associated with the
     * ordinate array, this coordinate array is then copied to a varying length array.
     * 2) Replaces the location of the coordinate varying array in the string by the default SDO_BIND for
     * coordinate arrays in the Oracle specification (i.e. '?') and return it via getStringToUse().
     * The SDO_GEOMETRY expected at this point would be similar to:
     * SDO_GEOMETRY(2004,SRID,NULL,SDO_ELEM_INFO_ARRAY(1,1003,1),?)
     * And the array will be held internally until doBind() is called.
     * @param SDOString The textual representation of the SDO_GEOMETRY
     * @param Conn A connection to an Oracle database
     */
    public SDOBind(String SDOString, Connection Conn) {

        oracleArray = null;

        stringToUse = SDOString.toUpperCase();

        // Without an ordinate array the string is used as it is
        int OrdinateIndex = stringToUse.indexOf("MDSYS.SDO_ORDINATE_ARRAY");
        if (OrdinateIndex < 0) {
            return;
        }

        // Build the new string replacing the ordinate array with a '?'
        String NewVal = stringToUse.substring(0, OrdinateIndex);
        NewVal = NewVal + "?";
        NewVal = NewVal + ")";

        // Get the ordinate values to populate the array
        String ArrayString = stringToUse.substring(OrdinateIndex + ("MDSYS.SDO_ORDINATE_ARRAY".length()));
        while (ArrayString.startsWith("(") ||
                ArrayString.startsWith(" ")) {
            ArrayString = ArrayString.substring(1);
        }

        while (ArrayString.endsWith(")") ||
                ArrayString.endsWith(" ")) {
            ArrayString = ArrayString.substring(0, ArrayString.length() - 1);
        }
        StringTokenizer coordsTkr = new StringTokenizer(ArrayString, ",");

        // Get the number of ordinates in the array
        int tkNum = coordsTkr.countTokens();

        // Copy the ordinate values into a new double array
        double[] arrayValues = new double[tkNum];
        String aToken = "";

        int tkCount = 0;
        while (coordsTkr.hasMoreTokens()) {
            aToken = coordsTkr.nextToken();
            if (tkCount < tkNum) {
                arrayValues[tkCount] = (Double.valueOf(aToken)).doubleValue();
            }
            tkCount++;
        }

        // convert the double array to the ArrayType Object
        try {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", Conn);
            oracleArray = new ARRAY(arrayDesc, Conn, arrayValues);

            stringToUse = NewVal;

        } catch (java.sql.SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Get the textual representation of the SDO_GEOMETRY
     * @return A String containing the SDO_GEOMETRY object (MDSYS.SDO_GEOMETRY(...))
     */
    public String getStringToUse() {
        return stringToUse;
    }

    /**
     * Bind the ARRAY of the coordinates to a PreparedStatement in the
     * corresponding position. Order is very important.
     * @param ps The PreparedStatement
     * @param parameterIndex The order index
     * @throws SQLException For any SQL error
     */
    public void doBind(PreparedStatement ps, int parameterIndex) throws SQLException {
        if (oracleArray != null) {
            ps.setArray(parameterIndex, oracleArray);
        }
    }
}
