// Stand-in for an unidentified obfuscated SDK's singleton: a() is the instance, a(xh) takes its configuration.
package unnamed;

public class xj {
    private static final xj instance = new xj();
    private xh config;

    public static xj a() {
        return instance;
    }

    public synchronized void a(xh config) {
        this.config = config;
    }
}
