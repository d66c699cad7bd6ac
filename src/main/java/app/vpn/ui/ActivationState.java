/*
 * Matches an id only when it is nonzero and equals both stored ids.
 */
package app.vpn.ui;

public final class ActivationState
{
    public long primaryId;
    public long secondaryId;

    public final synchronized boolean matches(long activationId)
    {
        return activationId != 0L && secondaryId == activationId && primaryId == activationId;
    }
}
