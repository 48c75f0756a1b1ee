// Stand-in for GriefPrevention (no registry serves it here): the plug-in's static instance and its data store.
package me.ryanhamshire.GriefPrevention;

public class GriefPrevention {

    public static GriefPrevention instance = new GriefPrevention();

    public DataStore dataStore = new DataStore();
}
