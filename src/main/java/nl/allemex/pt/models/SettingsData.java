package nl.allemex.pt.models;

/**
 * The settings part of the data service snapshot; the snapshot carries none of its own yet.
 */
public class SettingsData {
}
