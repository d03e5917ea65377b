/*
 * Static helpers that slide a view vertically from an offset back to its resting position
 * (translationY 0), each by wrapping one ObjectAnimator in an AnimatorSet and starting it at once;
 * no state is shared between calls.
 */
package dmv.ms.gamejunction.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AnimationUtil {

    // Bottom to center
    public static void bottomUp(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        // The view starts 150 pixels below its resting place and reaches it after 1.5 seconds.
        ObjectAnimator moveIn = ObjectAnimator.ofFloat(view, "translationY", 150, 0);
        moveIn.setDuration(1500);
        animatorSet.playTogether(moveIn);
        animatorSet.start();
    }

    // Slides the item in from above (true) or below (false)
    public static void animateSliding(RecyclerView.ViewHolder holder, boolean slideUp) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator moveIn = ObjectAnimator.ofFloat(holder.itemView, "translationY", slideUp ? -100 : 100, 0);
        moveIn.setDuration(800);
        animatorSet.playTogether(moveIn);
        animatorSet.start();
    }

    /**
     * With goesDown true the item starts 80 pixels above (-80) and moves down to 0; with false it
     * starts 80 pixels below and moves up, over 700 ms.
     */
    public static void animate(RecyclerView.ViewHolder holder, boolean goesDown) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animatorTranslateY = ObjectAnimator.ofFloat(holder.itemView, "translationY", goesDown ? -80 : 80, 0);
        animatorTranslateY.setDuration(700);
        animatorSet.playTogether(animatorTranslateY);
        animatorSet.start();
    }
}
