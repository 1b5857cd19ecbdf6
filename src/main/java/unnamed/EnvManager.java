package unnamed;

/**
 * Chooses the EnvConfig from buildType. Call initEnvironment() before anything reads
 * getEnvConfig().
 */
public class EnvManager {
	
	public static String buildType = "";
	private static EnvConfig envConfig;
	public static boolean debugMode = false;
	
	public static final void initEnvironment() {
		// The system property "buildType" (e.g. -DbuildType=local for tests and the start
		// command) wins over the value set in code.
		buildType = System.getProperty("buildType", buildType);
		// A null buildType selects develop, as does any unknown value in the final else.
		if("local".equals(buildType)) {
			envConfig = new LocalConfig();
			debugMode = true;
		} else if(buildType == null || buildType.equals("develop")) {
			envConfig = new DevelopConfig();
			debugMode = true;
		} else if(buildType.equals("release")) {
			envConfig = new ReleaseConfig();
			debugMode = false;
		} else if(buildType.equals("prerelease")) {
			envConfig = new PrereleaseConfig();
			debugMode = false;
		} else {
			envConfig = new DevelopConfig();
			debugMode = true;
		}
	}
	
	/**
	 * Returns null until initEnvironment() has run.
	 */
	public static final EnvConfig getEnvConfig() {
		return envConfig;
	}
}
