/*
 * Maps command enum values to wire method names with a "sys." prefix, and strips that prefix
 * again.
 */
package unnamed;

public class CommandNames {
	// internal method names: "sys." + CommandType.toString()
	public static String toWireName(CommandType type) {
		return "sys." + type.toString();
	}
	public static String fromWireName(String methodName) {
		// Null or unprefixed names are returned unchanged.
		if (methodName != null && methodName.startsWith("sys."))
			return methodName.substring(4);
		else
			return methodName;
	}
}
