/*
 * Declares an empty public class with no fields or methods.
 */
package DbMAP;

public class version {}
