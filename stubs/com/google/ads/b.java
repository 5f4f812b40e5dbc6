// Stand-in for the ad SDK's listener: a() an ad was received, a(c) the request failed.
package com.google.ads;

public interface b {
	void a();

	void a(c error);
}
