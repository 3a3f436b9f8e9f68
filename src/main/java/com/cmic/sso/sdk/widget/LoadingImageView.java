/*
 * An image view that, as each constructor finishes, loads the loading animation from resources and
 * gives it a linear interpolator, keeping both in fields; nothing in this class starts the
 * animation.
 */
package com.cmic.sso.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.jiguang.verifysdk.http.AndroidUtils;

public class LoadingImageView extends ImageView {

  private Animation animation = null;
  private LinearInterpolator lin = null;

  public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAnimation();
  }

  public LoadingImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAnimation();
  }

  public LoadingImageView(Context context) {
    super(context);
    initAnimation();
  }

  /**
   * The animation id is looked up by its resource name through AndroidUtils.getAnimId. The
   * constructors call this right after super, so the context is already available.
   */
  protected void initAnimation() {
    this.animation = AnimationUtils.loadAnimation(this.getContext(),
        AndroidUtils.getAnimId(this.getContext(), "umcsdk_anim_loading"));
    this.lin = new LinearInterpolator();
    this.animation.setInterpolator(this.lin);
  }
}
