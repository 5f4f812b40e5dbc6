// Stand-in for the ad SDK's error codes.
package com.google.ads;

public enum c {
	INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
}
