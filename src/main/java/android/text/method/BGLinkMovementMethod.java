/*
 * Swaps LinkMovementMethod for a single shared instance that ignores link taps held past the
 * long-press timeout. The press start time is recorded on ACTION_DOWN.
 */
package android.text.method;

import android.text.Spannable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class BGLinkMovementMethod extends LinkMovementMethod  {

	protected static BGLinkMovementMethod instance;
	
	public static BGLinkMovementMethod getInstance() {
		if(instance == null)
			instance = new BGLinkMovementMethod(){
				long downTime;
		        @Override
		        public boolean onTouchEvent(TextView widget, Spannable buffer,
		                                    MotionEvent event) {
		        	int action = event.getAction();

		            if (action == MotionEvent.ACTION_DOWN) { 
		            	downTime = System.currentTimeMillis();
		            }
		            
		            if (action == MotionEvent.ACTION_UP) {
		            	long currentTime = System.currentTimeMillis();
		            	// A held press returns false on ACTION_UP without calling super, so the
		            	// link's click never fires.
		            	if((currentTime - downTime)> ViewConfiguration.getLongPressTimeout())
		            		return false;
		            }
		                
		            return super.onTouchEvent(widget, buffer, event);
		        }
			};
		return instance;
	}
}
