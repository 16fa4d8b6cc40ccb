package autopilot.api.annotation.service;

/**
 * Load levels of registry services, in the order ModuleManager.init creates them. LEVEL_LAZY
 * services are created on their first lookup.
 */
public enum ServiceLevel {
    LEVEL_S,
    LEVEL_A,
    LEVEL_B,
    LEVEL_C,
    LEVEL_D,
    LEVEL_E,
    LEVEL_LAZY
}
