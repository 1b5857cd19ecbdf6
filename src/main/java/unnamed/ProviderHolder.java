/*
 * Lazily created, process-wide holder for one PickerProvider. The provider stays null until
 * setProvider is called, and each later call replaces it.
 */
package unnamed;

public class ProviderHolder {
    private static ProviderHolder instance;
    private PickerProvider provider;

    public static ProviderHolder getInstance(){
        if(instance == null){
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (ProviderHolder.class) {
                if(instance == null){
                    instance = new ProviderHolder();
                }
            }
        }
        return instance;
    }

    public PickerProvider getProvider() {
        return provider;
    }

    public void setProvider(PickerProvider provider) {
        this.provider = provider;
    }
}
