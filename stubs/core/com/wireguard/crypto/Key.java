package com.wireguard.crypto;

/**
 * Stand-in for WireGuard's Key (com.wireguard:tunnel's GoBackend side is not usable here, see
 * shared BUILD-NOTES): the app only names it as the type of TunnelController.privateKey.
 */
public final class Key {
}
