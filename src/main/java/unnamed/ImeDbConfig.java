/*
 * Database file name and schema version shared by the SQLite helpers below.
 */
package unnamed;

public class ImeDbConfig {
    public static String DbName="ime.db";
    public static int DbVersion=8;
}
