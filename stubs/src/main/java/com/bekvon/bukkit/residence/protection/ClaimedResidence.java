// Stand-in for Residence (no registry serves it here): a residence, with no members needed.
package com.bekvon.bukkit.residence.protection;

public class ClaimedResidence {
}
