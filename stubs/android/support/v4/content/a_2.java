package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's obfuscated permission check (this name is not in the real
 * library); hands on to ContextCompat.
 */
public final class a_2 {
	private a_2() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
