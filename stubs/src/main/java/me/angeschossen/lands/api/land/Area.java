// Stand-in for Lands (no registry serves it here): a claimed area, with no members needed.
package me.angeschossen.lands.api.land;

public class Area {
}
