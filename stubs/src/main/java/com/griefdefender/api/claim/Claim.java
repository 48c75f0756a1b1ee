// Stand-in for GriefDefender (no registry serves it here): a claim, only whether it is the wilderness.
package com.griefdefender.api.claim;

public class Claim {

    private final boolean wilderness;

    public Claim(boolean wilderness) {
        this.wilderness = wilderness;
    }

    public boolean isWilderness() {
        return wilderness;
    }
}
