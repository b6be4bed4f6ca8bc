/*
 * Maps the registration mode names "Automatic" and "Manual" to enum constants, with lookup by
 * exact display name.
 */
package token.core.configuration;

/**
 * Contains all registration types.
 */
public enum RegistrationType {

    AUTOMATIC("Automatic"),
    MANUAL("Manual");

    private String name;

    RegistrationType(String name) {
        this.name = name;
    }

    /**
     * Exact, case-sensitive match; any other string, including null, yields null.
     */
    public static RegistrationType fromString(String name) {
        for (RegistrationType registrationType : RegistrationType.values()) {
            if (registrationType.name.equals(name)) {
                return registrationType;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
