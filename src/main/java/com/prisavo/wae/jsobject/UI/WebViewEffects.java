/*
 * Plays a page-transition effect over a WaeWebView. The visible part of the window is captured
 * into a bitmap, the web view starts loading the new URL, and the capture is shown as an overlay
 * that fades out while the new page renders underneath. showNext and showPre pick a cached
 * AnimationSet by key, build it on a miss, and hand it to show, which moves onto the UI thread
 * before touching views. The overlay layouts, the animation cache and the duration are static, so
 * all instances share them until a different activity context forces an overlay to be rebuilt.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeWebView;

import java.util.HashMap;

public class WebViewEffects extends WaePersistentJsObject {

    private static final String TAG = "wae_WebViewEffects";
    /**
     * Cache keys: PUSH_Right_OUT holds the set used for going back, PUSH_LEFT_OUT the set used for
     * going forward.
     */
    private static final String PUSH_Right_OUT="PUSH_Right_OUT";
    private static final String PUSH_LEFT_OUT="PUSH_LEFT_OUT";

    /**
     * getAnimation clears the cache only once it holds more than 12 entries, so a 13th key is
     * needed before anything is dropped.
     */
    private static final int MAX_ANIMATIONPOOL_SIZE=12;
    /**
     * Overlays stay tied to the activity that created them; a call from another activity builds a
     * new one.
     */
    private static LinearLayout linearLayout=null;
    private static AbsoluteLayout absoluteLayout = null;

    private static HashMap<String,AnimationSet> xAnimations=new HashMap<String,AnimationSet>(8);
    /**
     * Read only when a set is built, so cached sets keep the duration they were created with.
     */
    private static int mAnimationTime = 1000;    //默认的过渡特效的动画时间为1s

	@Override
	protected void init() {
	}

    /**
     * Full-screen overlay with the screenshot centered on a translucent dark background; built
     * once per activity, later calls only swap the bitmap.
     */
    private View getImageView(final Bitmap bitmap)
    {
    	// The cached image is found again through the "ShotImage" tag, so that tag must match the
    	// one set when the layout is built.
    	if(linearLayout!=null && linearLayout.getContext()==view.activity)
    	{
    		ImageView imageview = (ImageView)linearLayout.findViewWithTag("ShotImage");
    		imageview.setImageBitmap(bitmap);
    		return linearLayout;
    	}
    	else
    	{
    		linearLayout=new LinearLayout(view.activity);
    		LinearLayout.LayoutParams linearLayoutParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
    		linearLayout.setLayoutParams(linearLayoutParam);
    		linearLayout.setGravity(Gravity.CENTER);
    		linearLayout.setBackgroundColor(0x88000000);
    		ImageView imageview = new ImageView(view.activity);
    		imageview.setTag("ShotImage");
    		LinearLayout.LayoutParams progressBarLayoutParam =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    		imageview.setLayoutParams(progressBarLayoutParam);
    		imageview.setDrawingCacheEnabled(false);
    		imageview.setImageBitmap(bitmap);
    		linearLayout.addView(imageview);
    		// Returning true consumes every touch delivered to the overlay, while the key listener
    		// returns false so keys continue to normal handling.
    		linearLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
    		linearLayout.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return false;
				}
			});
    		return linearLayout;
    	}
    }
    
    private View getImageView(final Bitmap bitmap,int paddingLeft,int paddingTop)
    {
    	// On reuse only the bitmap is swapped; paddingLeft and paddingTop apply only when the
    	// layout is first built, so a later call with a different y keeps the first position.
    	if(absoluteLayout!=null && absoluteLayout.getContext()==view.activity)
    	{
    		ImageView imageview = (ImageView)absoluteLayout.findViewWithTag("ShotImage");
    		imageview.setImageBitmap(bitmap);
    		return absoluteLayout;
    	}else
    	{
    		absoluteLayout=new AbsoluteLayout(view.activity);
    		LinearLayout.LayoutParams linearLayoutParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
    		absoluteLayout.setLayoutParams(linearLayoutParam);
    		absoluteLayout.setBackgroundColor(Color.TRANSPARENT);
    		ImageView imageview = new ImageView(view.activity);
    		imageview.setTag("ShotImage");
    		// Places the image at (paddingLeft, paddingTop) in layout coordinates; show passes 0
    		// and the capture's screen y so the picture lines up with the page it was taken from.
    		AbsoluteLayout.LayoutParams progressBarLayoutParam =new AbsoluteLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, paddingLeft, paddingTop);
    		imageview.setLayoutParams(progressBarLayoutParam);
    		imageview.setDrawingCacheEnabled(false);
    		imageview.setImageBitmap(bitmap);
    		absoluteLayout.addView(imageview);
    		absoluteLayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
    		absoluteLayout.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return false;
				}
			});
    		return absoluteLayout;
    	}
    }

    /**
     * 从动画缓存中取出动画，缓存超过上限时先清空
     */
    private AnimationSet getAnimation(String key)
    {
    	// After a clear, get returns null, and callers then rebuild and re-cache their set.
    	if(xAnimations.size()>MAX_ANIMATIONPOOL_SIZE)
    		xAnimations.clear();
    	return xAnimations.get(key);
    }
    
	private  Animation createTranslateAnimation( Float from, float to,int animationTime) {
		// X moves from `from` to `to` in multiples of the view's own width while Y stays 0; for
		// example, 0 to -1 slides the view one full width left. `from` is a boxed Float and is
		// unboxed here.
		Animation ac=new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF,to , Animation.RELATIVE_TO_SELF, (float) 0.0, Animation.RELATIVE_TO_SELF, 0);
		ac.setDuration(animationTime);
		return ac;
	}

	/**
     * 配置动画effect-alpha
     * @param from
     * @param to
     * @param animationTime
     */
    private  Animation createAlphaAnimation(float from,float to,int animationTime) {
    	AlphaAnimation alphaanimation = new AlphaAnimation(from, to);
		alphaanimation.setDuration(animationTime);
		return alphaanimation;
	}
    
    private AnimationSet createPreAnimationSet()
    {
        // The set shares its interpolator, so the decelerate interpolator set below drives both
        // alpha children. The two children's alphas multiply, so the overlay ends at 0 × 0.8 = 0,
        // fully faded, and passes 0.5 × 0.9 = 0.45 at the linear midpoint.
        AnimationSet animationSet = new AnimationSet(true);
        Interpolator interpolator=AnimationUtils.loadInterpolator(view.activity,
                android.R.anim.decelerate_interpolator);
        Animation aphlaAction=createAlphaAnimation(1.0f, 0.0f, mAnimationTime);
        animationSet.addAnimation(aphlaAction);
        animationSet.setInterpolator(interpolator);
        animationSet.addAnimation(createAlphaAnimation(1.0f, 0.80f, mAnimationTime));
        return animationSet;
    }
    
    /**
     * Built the same way as the previous-page set; the two keys hold separate but equivalent sets.
     */
    private AnimationSet createNextAnimationSet()
    {
        AnimationSet animationSet = new AnimationSet(true);
        Interpolator interpolator=AnimationUtils.loadInterpolator(view.activity,
                android.R.anim.decelerate_interpolator);
        Animation aphlaAction=createAlphaAnimation(1.0f, 0.0f, mAnimationTime);
        animationSet.addAnimation(aphlaAction);
        animationSet.setInterpolator(interpolator);
        animationSet.addAnimation(createAlphaAnimation(1.0f, 0.8f, mAnimationTime));
        return animationSet;
    }

    public void setAnimation(int animationMilliSecond) {
        // Existing cached sets are not rebuilt, so a new duration reaches only sets created after
        // a cache miss.
        mAnimationTime = animationMilliSecond;
    }

    public void showNext(String url) {
       // Repeated calls reuse one AnimationSet object, and show replaces its listener each time.
       AnimationSet animationSet= getAnimation(PUSH_LEFT_OUT);
        if(animationSet==null)
        {
            animationSet=createNextAnimationSet();
            xAnimations.put(PUSH_LEFT_OUT,animationSet);
        }
        show(url,animationSet);
    }
	
	public void showPre(String url) {
        AnimationSet animationSet= getAnimation(PUSH_Right_OUT);
        if(animationSet==null)
        {
            animationSet=createPreAnimationSet();
            xAnimations.put(PUSH_Right_OUT,animationSet);
        }
        show(url,animationSet);
	}

    /**
     * Only prepares the cache; nothing is shown. For curIndex 3 and index 1 it prepares the back
     * set, for 1 and 3 the forward set, and for equal indices neither. Negative indices are logged
     * but processing continues.
     */
    public void wantShow(int curIndex,int index) {
        if(curIndex<0||index<0)
        {
            Log.e("wae","index out of Array: CurIndex is "+curIndex+" Index is "+index);
        }
        BitmapFactory.decodeStream(null);
        BitmapFactory.decodeStream(null);
        AnimationSet animationSet=null;
        if(curIndex>index)
        {
            animationSet= getAnimation(PUSH_Right_OUT);
            if(animationSet==null){
                    animationSet=createPreAnimationSet();
                    xAnimations.put(PUSH_Right_OUT,animationSet);
             }
        }else if(curIndex<index)
        {
            animationSet= getAnimation(PUSH_LEFT_OUT);
            if(animationSet==null){
                    animationSet=createNextAnimationSet();
                    xAnimations.put(PUSH_LEFT_OUT,animationSet);
            }
        }
    }
    /**
     * Holds the latest capture for as long as the overlay displays it; the next show replaces it.
     */
    private Bitmap bitmap=null;

    private void show(final String url, final Animation shotViewanimation)
    {
        // Measuring the view and building the drawing cache need the main thread, so other callers
        // re-post themselves there and return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            view.activity.runOnUiThread(new Runnable() {
                public void run() {
                    show(url, shotViewanimation);
                }
            });
            return;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The capture starts 10% below the web view's top in screen coordinates and covers 75% of
        // its height; a view at screen y 100 with height 1000 gives y = 200 and height 750.
        final int y=(int)(0.1f*view.getHeight())+location[1];
        final int width=view.getWidth();
        final int heigth=(int)(0.75f * view.getHeight());
        // Captured before loadUrl, so the overlay shows the outgoing page.
        bitmap =takeScreenShot(view.activity,0,y,width,heigth);                // 获得屏幕截图，转场动画期间一直持有该对象
        if(url!=null&&url.trim().length()>0){
        	view.loadUrl(url);                  //加载当前要显示的界面
        }
        // If the top view is not a WaeWebView or the capture failed, the URL still loads but no
        // effect is played.
        if (view.activity.topView instanceof WaeWebView&& bitmap!=null) {
            // Already on the UI thread at this point, so runOnUiThread runs this block
            // immediately.
            view.activity.runOnUiThread(new Runnable() {
            	
                public void run() {
                	
                    final View shotView=getImageView(bitmap,0,y);
                    shotViewanimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // isForeground stays false for the whole animation; onAnimationEnd
                            // restores it and hides the overlay with GONE so the next show can
                            // reuse it.
                            view.isForeground = false;
                            shotView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.isForeground = true;
                            shotView.setVisibility(View.GONE);
                            shotView.invalidate();
                        }
                    });
                    view.activity.show(shotView, true);
                    shotView.startAnimation(shotViewanimation);
               }	
         });
        }else
        {
            Log.e("wae", "shot is null ");
        }


    }
   
    private Bitmap takeFullScreenShot(Activity activity){
    	 // Takes width and height from the default display and starts at the web view's screen y.
    	 int width = activity.getWindowManager().getDefaultDisplay().getWidth();
         int height = activity.getWindowManager().getDefaultDisplay().getHeight();
         int[] location = new int[2];
         view.getLocationOnScreen(location);
         return takeScreenShot(view.activity,0,location[1],width,height);
    }
    
    private Bitmap takeScreenShot(Activity activity,int x,int y,int width ,int height) {
        View view = activity.getWindow().getDecorView();
        // Renders the whole decor view into its drawing cache. The crop below falls back to the
        // web view's size when width or height is -1. The cache is then destroyed and the source
        // recycled so only the cropped copy remains. A null cache returns null, which show reports
        // by logging.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();
        if (b1 == null) {
            Log.e(TAG, "Drawing Cache is null ,can't get the screen shot");
            return null;
        } else {
        	Bitmap b2=Bitmap.createBitmap(b1, x, y, width==-1?this.view.getWidth():width, height==-1?this.view.getHeight():height);
            view.destroyDrawingCache();
            b1.recycle();                //及时回收
    		return b2;
		}
    	
    }
}
