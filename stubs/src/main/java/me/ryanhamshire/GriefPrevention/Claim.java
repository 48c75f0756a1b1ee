// Stand-in for GriefPrevention (no registry serves it here): a claim, with no members needed.
package me.ryanhamshire.GriefPrevention;

public class Claim {
}
