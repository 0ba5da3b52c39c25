// Stand-in for androidx.appcompat.app.ActionBar: hands each call on to the framework ActionBar.
package androidx.appcompat.app;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setTitle(int resId) {
		actionBar.setTitle(resId);
	}

	public void setSubtitle(int resId) {
		actionBar.setSubtitle(resId);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void hide() {
		actionBar.hide();
	}
}
