/*
 * Runs auth key registration for the whole process as a lazily created singleton. register asks
 * AuthKeyNegotiator for a key at the auth token address from ClientSettings, stores a returned key
 * in the lazily created store and makes it current. registerAsync does the same on a new thread.
 * getCurrentMessage reads the current record back from the store.
 */
package unnamed;

import java.util.Timer;

public class RegisterManager {

	private static volatile RegisterManager instance;

	private AuthTokenService store;
	
	private long currentId;
	
	private boolean registered;
	
	private Timer timer;
	
	private String noEncPrefix;
	
	private boolean busy;

	private RegisterManager() {
		store = null;
		currentId = 0;
		registered = false;
		timer = new Timer();
		noEncPrefix = "noEnc.";
		busy=false;
	}
	
	public static RegisterManager getInstance(){
		
		if(instance==null){
			synchronized(RegisterManager.class){
				if(instance==null){
					instance= new RegisterManager();
				}
				
			}
		}
		return instance;
	}
	
	public String getPrefix(){
		return noEncPrefix;
	}
	
	
	public boolean isRegistered(){
		return registered;
	}
	
	public long getCurrentId(){
		return currentId;
	}
	
	public void setCurrentId(long c){
		currentId = c;
	}
	
	public AuthTokenService getStore(){
		if(store==null){
			synchronized(this){
				if(store==null){
					store = new MemoryMessageStore();
				}
			}
			
			
		}
		return store;
	}
	

	public AuthKey getCurrentMessage(){
		return getStore().getAuthKeyRecord(currentId);
	}
	

	public AuthKey register(final AuthCallback callback){
		synchronized(this){

			// A call arriving while busy is set gets the current record instead of starting
			// another request.
			if( busy){
				return getCurrentMessage();
			}
			
			busy = true;

			// The anonymous callback only forwards to the caller's callback, which may be null.
			AuthKey result = 	new AuthKeyNegotiator().requestAuthKey(getAuthAddress(), new AuthCallback(){

				@Override
				public void onError(AuthException error) {

					if(callback!=null){
						callback.onError(error);
					}
				}

				@Override
				public void onSuccess(AuthKey authKey) {
					if(callback!=null){
						callback.onSuccess(authKey);
					}

				}});

			// A null result leaves the current id and registered flag as they were.
			if(result!=null){
				// Goes through getStore(), so the store is created if needed before the key is stored.
				if(getStore()!=null){
					store.getKeyIndex(result);
				}
				currentId = result.getAuthKeyId();
				registered = true;
			}

			busy=false;
			return result;

		}

	}
	
	public String getAuthAddress(){
		return ClientSettings.getInstance().getDefaultAuthTokenAddress();
	}

	public void registerAsync(final AuthCallback callback){
		new Thread( new Runnable(){

			@Override
			public void run() {
				// The returned record is discarded here, so the callback is the only way to learn
				// the outcome.
				register(callback);
			}}).start();

	}
}
