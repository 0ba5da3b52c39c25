package com.google.android.material.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.drawable.DrawableUtils;

public abstract class ViewUtils {

  /**
   * Called by {@link #doOnApplyWindowInsets(View, OnApplyWindowInsetsListener)} when window insets are dispatched to the view.
   */
  public interface OnApplyWindowInsetsListener {
    /**
     * The insets are passed along with a new {@link RelativePadding} that represents the view's original
     * relative padding.
     *
     * @param view The view to apply the insets to
     * @param insets The insets to apply to the view.
     * @param initialPadding The relative padding the view had when the listener was set.
     * @return The insets to pass to the view's child views.
     */
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, RelativePadding initialPadding);
  }

  /**
   * Helper class for storing and representing a view's original padding that supports Right to Left
   * layout. The start and end padding are kept relative rather than mapped to left or right.
   */
  public static class RelativePadding {
    public int start;
    public int top;
    public int end;
    public int bottom;

    public RelativePadding(int start, int top, int end, int bottom) {
      this.start = start;
      this.top = top;
      this.end = end;
      this.bottom = bottom;
    }

    /**
     * An easy copy constructor.
     */
    public RelativePadding(RelativePadding other) {
      this.start = other.start;
      this.top = other.top;
      this.end = other.end;
      this.bottom = other.bottom;
    }
  }

  /**
   * Sets a window insets listener on the view that also receives a copy of the view's initial
   * relative padding, then requests insets once the view is attached.
   */
  public static void doOnApplyWindowInsets(View view, OnApplyWindowInsetsListener listener) {
    // Padding is captured once, when doOnApplyWindowInsets is called, and every dispatch is measured
    // against that same value.
    final RelativePadding initialPadding =
        new RelativePadding(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
    ViewCompat.setOnApplyWindowInsetsListener(
        view,
        new androidx.core.view.OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View insetView, WindowInsetsCompat insets) {
            // A fresh copy is made for each dispatch, so a listener that changes it cannot affect
            // later dispatches.
            return listener.onApplyWindowInsets(insetView, insets, new RelativePadding(initialPadding));
          }
        });
    // Asks for insets now or on attach, so the listener runs even if insets were dispatched before
    // it was set.
    requestApplyInsetsWhenAttached(view);
  }

  public static float dpToPx(Context context, int dp) {
    // Converts dp to pixels with the display density, e.g. 8 dp at density 2.0 gives 16 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * Returns the default color of the view background's tint list, or null if it has none.
   *
   * @param view The view to extract the background color from
   * @return The background color of the view, or null.
   */
  public static Integer getBackgroundColor(View view) {
    ColorStateList viewBackgroundTintList = DrawableUtils.getColorStateListOrNull(view.getBackground());
    // A boxed Integer is returned so that "no tint list" (null) is distinct from a color value of
    // 0.
    if (viewBackgroundTintList != null) {
      return viewBackgroundTintList.getDefaultColor();
    }
    return null;
  }

  private static InputMethodManager getInputMethodManager(View view) {
    return ContextCompat.getSystemService(view.getContext(), InputMethodManager.class);
  }

  /**
   * Returns the total elevation of all parent views of the given view.
   *
   * @param view The view to start from.
   * @return The elevation in pixels.
   */
  public static float getParentAbsoluteElevation(View view) {
    float elevation = 0;
    ViewParent parentView = view.getParent();
    // Stops at the first parent that is not a View. The view's own value is not included.
    while (parentView instanceof View) {
      elevation += ViewCompat.getElevation((View) parentView);
      parentView = parentView.getParent();
    }
    return elevation;
  }

  public static boolean isLayoutRtl(View view) {
    return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
  }

  public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
    switch (value) {
      case 3:
        return PorterDuff.Mode.SRC_OVER;
      case 5:
        return PorterDuff.Mode.SRC_IN;
      case 9:
        return PorterDuff.Mode.SRC_ATOP;
      case 14:
        return PorterDuff.Mode.MULTIPLY;
      case 15:
        return PorterDuff.Mode.SCREEN;
      case 16:
        return PorterDuff.Mode.ADD;
      default:
        // Any other value, including negatives, yields defaultMode, which is returned as given,
        // even if null.
        return defaultMode;
    }
  }

  /**
   * Requests an insets dispatch at any time, even if the view is detached.
   *
   * <p>If the view is not attached yet, the request is made the next time it is attached to a
   * window.
   *
   * @see OnApplyWindowInsetsListener
   * @see #doOnApplyWindowInsets(View, OnApplyWindowInsetsListener)
   */
  public static void requestApplyInsetsWhenAttached(View view) {
    if (ViewCompat.isAttachedToWindow(view)) {
      ViewCompat.requestApplyInsets(view);
    } else {
      view.addOnAttachStateChangeListener(
          new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attachedView) {
              // The listener removes itself, so the request is made on the first attach only, not
              // on every later reattach.
              attachedView.removeOnAttachStateChangeListener(this);
              ViewCompat.requestApplyInsets(attachedView);
            }

            @Override
            public void onViewDetachedFromWindow(View detachedView) {}
          });
    }
  }

  /**
   * Requests the focus for a view and then shows the software keyboard. The keyboard request is
   * run through {@link View#post(Runnable)} so it is scheduled after the view completes its focus
   * change request.
   *
   * @param view The view to focus
   * @param show Whether to try the window insets controller before the input method manager.
   */
  public static void requestFocusAndShowKeyboard(final View view, final boolean show) {
    view.requestFocus();
    // Posted so the keyboard request runs after the focus request has been handled.
    view.post(() -> showKeyboard(view, show));
  }

  public static void showKeyboard(final View view, final boolean show) {
      if (show) {
          final WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(view);
          // With show true and a controller present, this path returns and the input method
          // manager is skipped.
          if (windowInsetsController != null) {
              windowInsetsController.show(WindowInsetsCompat.Type.ime());
              return;
          }
      }

      // Reached when show is false or no controller is available.
      getInputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

}
