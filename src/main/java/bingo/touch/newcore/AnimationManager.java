/*
 * Supplies cached enter/exit animation pairs for sliding page transitions, and maps a slide
 * direction name to its opposite. The static map is filled from the app's anim resources on the
 * first getPairAnimation call. Later calls reuse the same Animation objects.
 */
package bingo.touch.newcore;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.HashMap;
import java.util.Map;

public class AnimationManager {
    /**
     * Shared by every caller and empty until the first getPairAnimation call; once filled it holds
     * one entry per AnimationType.
     */
    private static Map<AnimationType, PairAnimation> PAIR_ANIMATIONS = new HashMap<AnimationType, PairAnimation>();

    private static void init(Context context) {
        Animation push_left_in = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
        Animation push_left_out = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
        Animation push_right_in = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
        Animation push_right_out = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
        Animation push_up_in = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
        Animation push_up_out = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
        Animation push_down_in = AnimationUtils.loadAnimation(context, R.anim.push_down_in);
        Animation push_down_out = AnimationUtils.loadAnimation(context, R.anim.push_down_out);

        PAIR_ANIMATIONS.put(AnimationType.left, new PairAnimation(push_left_in, push_left_out));
        PAIR_ANIMATIONS.put(AnimationType.right, new PairAnimation(push_right_in, push_right_out));
        PAIR_ANIMATIONS.put(AnimationType.up, new PairAnimation(push_up_in, push_up_out));
        PAIR_ANIMATIONS.put(AnimationType.down, new PairAnimation(push_down_in, push_down_out));
        // none has no resources of its own and reuses the left pair.
        PAIR_ANIMATIONS.put(AnimationType.none, new PairAnimation(push_left_in, push_left_out));
    }

    /**
     * Matching ignores case, so "Left" gives "right" and "UP" gives "down". Any other text yields
     * the empty string, and a null argument throws NullPointerException from equalsIgnoreCase.
     */
    public static String getOptSlideType(String slideType){
    	String result = "";
    	if(slideType.equalsIgnoreCase("left")){
    		result = "right";
    	}else if(slideType.equalsIgnoreCase("right")){
    		result = "left";
    	}else if(slideType.equalsIgnoreCase("up")){
    		result = "down";
    	}else if(slideType.equalsIgnoreCase("down")){
    		result = "up";
    	}
    	return result;
    }
	
    public static PairAnimation getPairAnimation(Context context,AnimationType slide,boolean isBack){
        // The context is used only on this first fill, to load the resources.
        if(PAIR_ANIMATIONS.isEmpty())
        	init(context);
        PairAnimation animation;
        if(!isBack)
            animation = PAIR_ANIMATIONS.get(slide);
        else{
            // Each of the four directions maps to itself; any other value, including null, falls
            // to none.
            AnimationType type = 
                    slide == AnimationType.left ? AnimationType.left
                    : slide == AnimationType.right ? AnimationType.right 
                    : slide == AnimationType.up ? AnimationType.up 
                    : slide == AnimationType.down ? AnimationType.down 
                    : AnimationType.none;
            animation = PAIR_ANIMATIONS.get(type);
        }
        return animation;
    }
}
