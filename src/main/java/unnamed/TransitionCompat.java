/*
 * Picks a transition implementation by SDK level, KitKat or later versus earlier, passing
 * kitKatMinTime on only when it is positive, and forwards hide, show and createAnimator to it.
 */
package unnamed;

import android.animation.Animator;
import android.os.Build;
import android.view.ViewGroup;

public class TransitionCompat extends VersionAwareTransition {

	public TransitionCompat(int kitKatMinTime){
		super(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if( kitKatMinTime > 0){
				this.impl = new TransitionImplKitKat(this,kitKatMinTime);				
			}else{

				this.impl = new TransitionImplKitKat(this);
			}
		} else {
			
			if( kitKatMinTime > 0){
				this.impl = new TransitionImpl2(this,kitKatMinTime);				
			}else{

				this.impl = new TransitionImpl2(this);
			}
		}
	}
	
	public TransitionCompat(){
		// -1 is not positive, so each implementation is built without a minimum time.
		this(-1);
	}
	
	@Override
	public void hide(TransitionScene scene) {
		impl.hide(scene);
	}

		
	@Override
	public void show(TransitionScene scene) {
		impl.show(scene);
	}
	
	
	@Override
	public Animator createAnimator(ViewGroup sceneParent,
			TransitionScene startScene, TransitionScene endScene) {

		return impl.createAnimator(sceneParent, startScene, endScene);
		
	}
	
	
}
