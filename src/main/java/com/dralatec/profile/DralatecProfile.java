package com.dralatec.profile;

/**
 * The profile module's entry class. The SDK's other modules look for it by name to tell whether
 * the profile module is part of the app (HighwayUtils.isProfileComponentAvailable).
 */
public class DralatecProfile {
}
