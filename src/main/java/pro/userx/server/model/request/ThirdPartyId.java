package pro.userx.server.model.request;

/**
 * The kinds of outside ids a user can be linked to.
 */
public enum ThirdPartyId {
    ANALYTICS,
    ATTRIBUTION,
    PUSH
}
