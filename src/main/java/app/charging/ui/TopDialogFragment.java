/*
 * Shows a card at the top of the host activity. When the view is created it binds the views, takes
 * the icons from the ad config and the title from the app's own label, fetches notice texts over
 * the network and shows one picked at random, and records show events. Two touch listeners and a
 * key listener decide how it ends: a tap on the card launches the app, and a drag or swipe slides
 * the root view up and finishes the activity. A key press or a 10-second timer runs the same
 * slide-out. The main-looper handler carries both the timer and the notice update, and onDestroy
 * clears it.
 */
package app.charging.ui;

import analytics.event.core.EventTracker;

import ad.download.task.AdConfigHolder;
import app.api.AdApi;
import app.charging.sdk.data.store.AdExposureLog;
import app.charging.sdk.data.store.AdSlot;
import ad.model.NoticeText;
import ad.model.TitledContent;
import app.charging.sdk.track.AdTracker;
import ad.core.base.net.ApiFactory;
import com.lantalix.zjccy.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.random.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class TopDialogFragment extends BaseLockFragment {
    /**
     * These view fields stay null until bindViews calls the setters. The getters below throw
     * rather than return null, so no getter may run before bindViews.
     */
    public ImageView contentIcon;
    public TextView tvContent;
    public ImageView ivAppIcon;
    public ConstraintLayout rootView;
    public TextView tvContentTitle;
    public TextView tvTitle;

    /**
     * Bound to the main looper, so the timer and the notice text update both run on the UI thread
     * even when a network callback posts from elsewhere.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public TopDialogFragment() {
        super(R.layout.fragment_top_dialog);
    }

    /**
     * Called by the key listener. It shares the 1000 ms slide-out with the auto-dismiss timer.
     */
    public static final void dismissFromKey(TopDialogFragment fragment) {
        fragment.slideOutAndFinish();
    }

    /**
     * Looks up the label resource id of the app's own package and resolves it. Any exception, such
     * as a label id of 0 that getString cannot resolve, is caught and gives an empty title.
     */
    private final String getAppLabel() {
        try {
            AdConfigHolder holder = AdConfigHolder.INSTANCE;
            PackageInfo packageInfo = holder.getApp().getPackageManager().getPackageInfo(holder.getApp().getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return holder.getApp().getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The setters must run before any getter, since each getter throws while its field is unset.
     * If the config is null, both icons keep whatever the layout gives them.
     */
    private final void bindViews(View view) {
        ConstraintLayout layout = view.findViewById(R.id.cl_top_dialog);
        View appIconView = view.findViewById(R.id.iv_app_icon);
        setAppIconView((ImageView) appIconView);
        View titleIconView = view.findViewById(R.id.iv_title_icon);
        setTitleIcon((ImageView) titleIconView);
        View contentIconView = view.findViewById(R.id.content_icon);
        setContentIcon((ImageView) contentIconView);
        View contentTitleView = view.findViewById(R.id.tv_content_title);
        setTvContentTitle((TextView) contentTitleView);
        View contentView = view.findViewById(R.id.tv_content);
        setTvContent((TextView) contentView);
        View titleView = view.findViewById(R.id.tv_title);
        setTvTitle((TextView) titleView);
        View rootLayoutView = view.findViewById(R.id.rootview);
        setRootView((ConstraintLayout) rootLayoutView);
        AdConfigHolder.AdConfig config = AdConfigHolder.INSTANCE.getConfig();
        if (config != null) {
            getAppIconView().setImageResource(config.getIconRes());
            getContentIcon().setImageResource(config.getIconRes());
        }
        getTvTitle().setText(getAppLabel());
        // The request is asynchronous, so the content texts change some time after this returns,
        // or not at all.
        loadNotices();
        // The Ref holders carry the start point and the current animator from one touch event to
        // the next, because the lambdas cannot reassign captured locals. The root listener and the
        // card listener each get their own set.
        Ref.FloatRef rootStartY = new Ref.FloatRef();
        Ref.FloatRef rootStartX = new Ref.FloatRef();
        Ref.ObjectRef<Animator> rootAnimation = new Ref.ObjectRef<>();
        // Swipes anywhere on the root are decided only on release, with the 20px threshold in
        // handleSwipeTouch.
        getRootView().setOnTouchListener((view2, motionEvent) -> handleSwipeTouch(rootStartY, rootStartX, rootAnimation, this, view2, motionEvent));
        getRootView().setFocusableInTouchMode(true);
        getRootView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view2, int i, KeyEvent keyEvent) {
                // Any key's first press dismisses; the matching up event is left unhandled.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    TopDialogFragment.dismissFromKey(TopDialogFragment.this);
                    return true;
                }
                return false;
            }
        });
        Ref.FloatRef cardStartY = new Ref.FloatRef();
        Ref.ObjectRef<Animator> cardAnimation = new Ref.ObjectRef<>();
        // The card has its own handler with a 10px threshold, so a small movement on the card
        // still counts as a tap.
        layout.setOnTouchListener((view2, motionEvent) -> handleIconTouch(cardStartY, cardAnimation, this, view2, motionEvent));
        // Auto-dismiss after 10000 ms. onDestroy removes the runnable, so it does not fire after
        // the card has gone.
        this.handler.postDelayed(() -> dismissDelayed(this), 10000L);
        // The show time is stored as soon as the card is bound, whether or not the user touches
        // it.
        AdExposureLog.INSTANCE.putLong(AdSlot.TopDialog.LAST_TIME, System.currentTimeMillis());
    }

    // Dragging the card moves the root view up; a short tap opens the app, a longer drag dismisses.
    private static final boolean handleIconTouch(Ref.FloatRef startY, Ref.ObjectRef<Animator> animation, TopDialogFragment fragment, View view,
            MotionEvent event) {
        // UP and CANCEL both fall through to the decision below, where only UP can be a tap; any
        // other action is consumed and ignored.
        int action = event.getAction();
        // DOWN is handled in the else branch at the bottom. MOVE drags the root, and UP and CANCEL
        // reach the threshold check.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    float dy = event.getRawY() - startY.element;
                    // Only upward movement is followed. With startY 500, rawY 460 gives a
                    // translation of -40, and rawY 530 is clamped to 0, so the card never moves
                    // below its place.
                    float translation = dy > 0.0F ? 0.0F : dy;
                    fragment.getRootView().setTranslationY(translation);
                    return true;
                }
                if (action != MotionEvent.ACTION_CANCEL) {
                    return true;
                }
            }
            // Total vertical travel over 10px counts as a drag to dismiss; 10px or less on UP
            // counts as a tap. A CANCEL with little movement does nothing.
            if (Math.abs(event.getRawY() - startY.element) > 10.0F) {
                fragment.slideOutAndFinish();
            } else if (action == MotionEvent.ACTION_UP) {
                // The analytics label is Chinese text meaning a click on the top dialog.
                EventTracker.onEvent(fragment.getActivity(), "cl_tkt_click", "顶部弹框点击");
                AdConfigHolder holder = AdConfigHolder.INSTANCE;
                Intent launchIntentForPackage = holder.getApp().getPackageManager()
                        .getLaunchIntentForPackage(holder.getApp().getPackageName());
                // startActivity on a fragment needs it to be attached, so it is skipped when there
                // is no activity.
                if (fragment.getActivity() != null) {
                    fragment.startActivity(launchIntentForPackage);
                }
                // A tap updates the stored time again, then closes the host activity at once with
                // no slide-out animation.
                AdExposureLog.INSTANCE.putLong(AdSlot.TopDialog.LAST_TIME, System.currentTimeMillis());
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        } else {
            // The DOWN position becomes the reference for the MOVE and the release. Any animator
            // held in the ref is cancelled so the card does not keep moving under the finger.
            startY.element = event.getRawY();
            Animator animator = animation.element;
            if (animator != null) {
                animator.cancel();
            }
        }
        return true;
    }

    // A swipe of more than 20px on the root view slides it out and closes the activity.
    private static final boolean handleSwipeTouch(Ref.FloatRef rootStartY, Ref.FloatRef rootStartX, Ref.ObjectRef<Animator> animation,
            TopDialogFragment fragment, View view, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                // Movement is not applied, so the root does not follow the finger during a swipe;
                // only the release decides.
                if (action == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                if (action != MotionEvent.ACTION_CANCEL) {
                    return true;
                }
            }
            // Both axes are measured. For example, dx 5 and dy -25 give an absolute dy of 25,
            // which is over 20, so the view slides out. Movement of 15 on each axis does nothing.
            float dy = event.getRawY() - rootStartY.element;
            float dx = event.getRawX() - rootStartX.element;
            if (Math.abs(dy) > 20.0F || Math.abs(dx) > 20.0F) {
                fragment.getRootView()
                        .setBackgroundColor(AdConfigHolder.INSTANCE.getApp().getResources().getColor(R.color.dismiss_background));
                // The target translationY is top minus height. With top 0 and height 300 it moves
                // to -300, fully above its own top edge, over 500 ms. That is half the duration of
                // slideOutAndFinish.
                animation.element = ObjectAnimator.ofFloat(fragment.getRootView(), "translationY",
                        fragment.getRootView().getTop() - fragment.getRootView().getHeight()).setDuration(500L);
                Animator animator = animation.element;
                if (animator != null) {
                    // Android calls onAnimationEnd after a cancel too. A DOWN that cancels this
                    // animator therefore still finishes the activity. This path does not update
                    // the stored exposure time.
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator2) {
                            Activity activity = fragment.getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    });
                }
                Animator startAnimator = animation.element;
                if (startAnimator != null) {
                    startAnimator.start();
                }
            }
        } else {
            // The start of both axes is recorded so the release can compare dx and dy.
            rootStartY.element = event.getRawY();
            rootStartX.element = event.getRawX();
            Animator animator = animation.element;
            if (animator != null) {
                animator.cancel();
            }
        }
        return true;
    }

    /**
     * Target of the 10-second timer posted in bindViews.
     */
    private static final void dismissDelayed(TopDialogFragment fragment) {
        fragment.slideOutAndFinish();
    }

    private final void loadNotices() {
        // The request is keyed by the app's package name. A failure is ignored, and a null body or
        // null data also leaves the layout's texts unchanged.
        ApiFactory.create(AdApi.class).fetchNotice(AdConfigHolder.INSTANCE.getApp().getPackageName()).enqueue(new Callback<NoticeText>() {
            @Override
            public void onResponse(Call<NoticeText> call, Response<NoticeText> response) {
                NoticeText body = response.body();
                if (body != null) {
                    List<TitledContent> data = body.getData();
                    if (data != null) {
                        TopDialogFragment fragment = TopDialogFragment.this;
                        // The update goes through the shared handler, so onDestroy drops it if the
                        // fragment is destroyed before it runs.
                        fragment.getHandler().post(() -> {
                            if (data.isEmpty()) {
                                return;
                            }
                            // nextInt(size) returns a value from 0 to size-1, so with 3 notices
                            // the index is 0, 1 or 2. The empty check above keeps nextInt from
                            // receiving 0. Title and content are read at the same index so they
                            // stay paired.
                            int index = Random.Default.nextInt(data.size());
                            if (index < data.size()) {
                                fragment.getTvContent().setText(data.get(index).getContent());
                                fragment.getTvContentTitle().setText(data.get(index).getTitle());
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<NoticeText> call, Throwable t) {
            }
        });
    }

    /**
     * Used by the key listener and the timer. The catch swallows any exception, for example a
     * getter throwing before bindViews, and then the activity stays open.
     */
    private final void slideOutAndFinish() {
        try {
            getRootView().setBackgroundColor(AdConfigHolder.INSTANCE.getApp().getResources().getColor(R.color.dismiss_background));
            // It reaches the same off-screen target as the swipe in handleSwipeTouch, but over
            // 1000 ms.
            ObjectAnimator slideOut = ObjectAnimator.ofFloat(getRootView(), "translationY", getRootView().getTop() - getRootView().getHeight()).setDuration(1000L);
            slideOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                // This also runs after a cancel, so a cancelled slide-out still records the time
                // and closes the host activity.
                @Override
                public void onAnimationEnd(Animator animator) {
                    AdExposureLog.INSTANCE.putLong(AdSlot.TopDialog.LAST_TIME, System.currentTimeMillis());
                    Activity activity = TopDialogFragment.this.getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            slideOut.start();
        } catch (Exception e) {
        }
    }

    /**
     * The notice callback uses this to move its UI update onto the main thread.
     */
    public final Handler getHandler() {
        return this.handler;
    }

    public final ImageView getContentIcon() {
        ImageView imageView = this.contentIcon;
        if (imageView != null) {
            return imageView;
        }
        // Reading before bindViews throws a Kotlin uninitialized-property exception naming the
        // field. The throw null after it is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("contentIcon");
        throw null;
    }

    public final ImageView getAppIconView() {
        ImageView imageView = this.ivAppIcon;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("ivAppIcon");
        throw null;
    }

    public final TextView getTvContent() {
        TextView textView = this.tvContent;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tvContent");
        throw null;
    }

    public final ConstraintLayout getRootView() {
        ConstraintLayout constraintLayout = this.rootView;
        if (constraintLayout != null) {
            return constraintLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rootView");
        throw null;
    }

    public final TextView getTvContentTitle() {
        TextView textView = this.tvContentTitle;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tvContentTitle");
        throw null;
    }

    public final TextView getTvTitle() {
        TextView textView = this.tvTitle;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
        throw null;
    }

    public final void setContentIcon(ImageView imageView) {
        // Passing null throws at once, so a missing view id in the layout fails here inside
        // bindViews.
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.contentIcon = imageView;
    }

    public final void setTvContent(TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.tvContent = textView;
    }

    public final void setAppIconView(ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.ivAppIcon = imageView;
    }

    // The title icon is only checked, not stored.
    public final void setTitleIcon(ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
    }

    public final void setRootView(ConstraintLayout constraintLayout) {
        Intrinsics.checkNotNullParameter(constraintLayout, "<set-?>");
        this.rootView = constraintLayout;
    }

    public final void setTvContentTitle(TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.tvContentTitle = textView;
    }

    public final void setTvTitle(TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.tvTitle = textView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onDestroy() {
        // This removes the pending auto-dismiss and any queued notice update, so neither reaches
        // views after destroy. An animation that is already running is not stopped by this.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    @RequiresApi(29)
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        bindViews(view);
        Context context = view.getContext();
        initStatistics(context);
        // The ad show is recorded on every view creation, separately from the named analytics
        // event below.
        AdTracker.INSTANCE.onShow();
        EventTracker.onEvent(getActivity(), "cl_tkt_show", "顶部弹框展示");
    }

    /**
     * The body is empty, so the call in onViewCreated has no effect.
     */
    private final void initStatistics(Context context) {
    }
}
