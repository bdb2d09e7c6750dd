// Stand-in for the Tapjoy SDK's com.tapjoy.TJError (ad/offerwall SDK, not served): the stand-in's requests do not
// fail, so nothing creates one.
package com.tapjoy;

public final class TJError {
    private TJError() {
    }
}
