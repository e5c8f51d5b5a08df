package com.torvelix.interestvault;

/**
 * Payout strategy of a vault.
 */
public enum VaultType {
    SAVINGS,
    STOCK,
    /** The "Hot Tip" vault. */
    PONZI;

    /** Parse a stored PDC string back to a type; defaults to SAVINGS. */
    public static VaultType fromString(String s) {
        if (s == null) return SAVINGS;
        try {
            // valueOf is case-sensitive, so "stock" or a renamed constant falls back to SAVINGS.
            return VaultType.valueOf(s);
        } catch (IllegalArgumentException e) {
            return SAVINGS;
        }
    }
}
