// Stand-in for the Tapjoy SDK's com.tapjoy.TJActionRequest (ad/offerwall SDK, not served): no purchase or reward
// request is ever made, so nothing creates one.
package com.tapjoy;

public final class TJActionRequest {
    private TJActionRequest() {
    }
}
