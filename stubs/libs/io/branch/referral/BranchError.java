// Stand-in for the Branch SDK's io.branch.referral.BranchError (attribution SDK): the stand-in's sessions do not
// fail, so nothing creates one.
package io.branch.referral;

public final class BranchError {
    private BranchError() {
    }
}
