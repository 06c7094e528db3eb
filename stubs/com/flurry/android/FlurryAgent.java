/*
 * Every argument is dropped here, while the SDK keeps the version and each builder setting.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's agent, with the members that AndromoApplication calls. The
 * analytics service can't be reached here, so the agent starts no session, tells its listener
 * nothing and sends nothing.
 */
public final class FlurryAgent {
	/** Sets the version of the app that reports. */
	public static void setVersionName(String versionName) {
	}

	/** The agent's settings; build would start a session for the key: no session starts here. */
	public static class Builder {
		public Builder withLogEnabled(boolean logEnabled) {
			return this;
		}

		public Builder withLogLevel(int logLevel) {
			return this;
		}

		public Builder withListener(FlurryAgentListener listener) {
			return this;
		}

		public void build(Context context, String apiKey) {
		}
	}
}
