package net.nortara.socks;

/**
 * Declares no members, so it carries no behaviour to preserve.
 */
public final class AuthManager$$ExternalSyntheticBackport2 {}
