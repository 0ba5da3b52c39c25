package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
	@Test
	public void insetsListenerGetsFreshCopyOfInitialPadding() {
		View view = new View(RuntimeEnvironment.getApplication());
		view.setPaddingRelative(1, 2, 3, 4);
		List<String> seen = new ArrayList<>();
		// The callback must get the padding captured when the listener was set (1,2,3,4), not the
		// 7s set afterwards, and a fresh copy on each dispatch so its write of 99 does not carry
		// over.
		ViewUtils.doOnApplyWindowInsets(view, (v, insets, padding) -> {
			seen.add(padding.start + "," + padding.top + "," + padding.end + "," + padding.bottom);
			padding.start = 99;
			return insets;
		});
		view.setPadding(7, 7, 7, 7);
		view.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
		view.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
		assertEquals(List.of("1,2,3,4", "1,2,3,4"), seen);
	}

	@Test
	public void parseTintModeTable() {
		// Parallel arrays: each value must map to the mode at the same index.
		int[] values = {3, 5, 9, 14, 15, 16};
		PorterDuff.Mode[] modes = {PorterDuff.Mode.SRC_OVER, PorterDuff.Mode.SRC_IN, PorterDuff.Mode.SRC_ATOP,
				PorterDuff.Mode.MULTIPLY, PorterDuff.Mode.SCREEN, PorterDuff.Mode.ADD};
		for (int i = 0; i < values.length; i++) {
			assertEquals(modes[i], ViewUtils.parseTintMode(values[i], null));
		}
		// A value with no mode yields the given default; with a null default that is null.
		assertEquals(PorterDuff.Mode.DST, ViewUtils.parseTintMode(4, PorterDuff.Mode.DST));
		assertNull(ViewUtils.parseTintMode(-1, null));
	}
}
